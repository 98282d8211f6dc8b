package com.brisanor.android.lcmn.models.database;

/**
 * Download state of a publication.
 * 
 */
public enum PublicationDownloadState {
	/** No download is performed */
	NONE(0),
	/** Waiting in the queue to start the download */
	WAITING(1),
	/** Downloading the publication */
	DOWNLOADING(2),
	/** Unpacking the downloaded publication */
	UNPACKING(3),
	/** The download was canceled */
	CANCELED(4),
	/** The download failed */
	ERROR(5),
	/** The publication is being deleted */
	DELETING(6),
	/** Waiting to start downloading */
	PENDING(7),
	/** The download has finished */
	FINISHED(100);

	private final int intValue;

	private PublicationDownloadState(final int intValueIn) {
		intValue = intValueIn;
	}

	public Integer toInt() {
		return intValue;
	}

	/**
	 * Unknown values, including ones written by other code, fall back to NONE instead of throwing.
	 */
	public static PublicationDownloadState fromInt(final int intValueIn) {
		for (PublicationDownloadState stateIn : values()) {
			if (stateIn.toInt() == intValueIn) {
				return stateIn;
			}
		}

		return NONE;
	}
}
