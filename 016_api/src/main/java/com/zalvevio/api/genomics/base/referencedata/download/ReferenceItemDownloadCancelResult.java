package com.zalvevio.api.genomics.base.referencedata.download;

/**
 * Result of a cancel call; NOT_FOUND means no download matched.
 */
public enum ReferenceItemDownloadCancelResult {
	/** request a cancel */
	CANCEL_REQUESTED,
	/** the download cannot be cancelled */
	CANNOT_CANCEL,
	/** the download is already finished */
	ALREADY_STOPPED,
	/** no download found*/
	NOT_FOUND;
}
