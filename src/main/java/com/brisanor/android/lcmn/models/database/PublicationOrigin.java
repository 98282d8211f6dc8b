/*
 * Maps publication origins to fixed integer codes; fromInt scans the values for a matching code
 * and falls back to UNKNOWN, so code 5 yields UNKNOWN.
 */
package com.brisanor.android.lcmn.models.database;

public enum PublicationOrigin
{
    UNKNOWN(0),
    CONTENT_SERVER(1),
    PUBLISHER_PREVIEW(2);
    
    private final int intValue;
	private PublicationOrigin(final int intValueIn)
	{
		intValue = intValueIn;
	}

	public Integer toInt()
	{
		return intValue; 
	}
	
	public static PublicationOrigin fromInt(final int intValueIn)
	{
		for(PublicationOrigin stateIn : values())
		{
			if(stateIn.toInt() == intValueIn)
			{
				return stateIn;
			}
		}
		
		return UNKNOWN;
	}
}
