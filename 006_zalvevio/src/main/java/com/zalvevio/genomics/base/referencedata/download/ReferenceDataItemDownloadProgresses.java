package com.zalvevio.genomics.base.referencedata.download;

/**
 * Indicate progresses of the various parts
 *
 */
class ReferenceDataItemDownloadProgresses {

	//Download progress portion
	public static final double DOWNLOAD_PROGRESS;
	
	//Import progress proportion
	public static final double IMPORT_PROGRESS;
	
	static {
		// Download counts for 0.7 of an item's progress and import for the remaining 0.3, so the
		// two always add up to 1.
		DOWNLOAD_PROGRESS = 0.7;
		IMPORT_PROGRESS = 1.0 - DOWNLOAD_PROGRESS;
	}
}
