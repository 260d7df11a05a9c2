package com.zalvevio.api.genomics.base.referencedata.download;

/**
 * Result of a resume call; only a suspended download can resume.
 */
public enum ReferenceItemDownloadResumeResult {
	/** The download continues */
	RESUME_REQUESTED,
	/** The download was not suspended (running or queued): Do nothing */
	NOT_SUSPENDED,
	/** no download found*/
	NOT_FOUND;
}
