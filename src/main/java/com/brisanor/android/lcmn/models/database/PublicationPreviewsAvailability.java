package com.brisanor.android.lcmn.models.database;

public enum PublicationPreviewsAvailability
{
    /**
     * These ints are the stored codes. Renumbering one makes stored rows read back as another
     * state, or as UNKNOWN.
     */
    UNKNOWN(0),
    AVAILABLE(1),
    NOT_AVAILABLE(2);

    private final int intValue;
	private PublicationPreviewsAvailability(final int intValueIn)
	{
		intValue = intValueIn;
	}

	public Integer toInt()
	{
		return intValue;
	}

	/**
	 * A null or unlisted value maps to UNKNOWN, so a publication whose previews were never looked
	 * up reads as UNKNOWN.
	 */
	public static PublicationPreviewsAvailability fromInt(final Integer intValueIn)
	{
		for(PublicationPreviewsAvailability stateIn : values())
		{
			if(stateIn.toInt().equals(intValueIn))
			{
				return stateIn;
			}
		}

		return UNKNOWN;
	}
}
