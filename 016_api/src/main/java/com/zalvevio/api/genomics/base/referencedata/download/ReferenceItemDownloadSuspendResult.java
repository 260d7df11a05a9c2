/*
 * Lists the possible outcomes of asking to suspend a reference data download.
 */
package com.zalvevio.api.genomics.base.referencedata.download;

public enum ReferenceItemDownloadSuspendResult {
	SUSPEND_REQUESTED,
	ALREADY_SUSPENDED,
	CANNOT_SUSPEND,
	ALREADY_STOPPED,
	NOT_FOUND;
}
