package com.zalvevio.api.genomics.base.referencedata.download;

/**
 * Result of a retry call; only a failed download gets retried.
 */
public enum ReferenceItemDownloadRetryResult {
	/** A retry of the download is requested */
	RETRY_REQUESTED,
	/** The download is not failed (running, queued, done): Do nothing */
	NOT_FAILED,
	/** no download found*/
	NOT_FOUND;
}
