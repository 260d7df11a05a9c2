/*
 * Receives a download item's lifecycle events: cancel, suspend, resume, retry, completion, and
 * failure with a message and exception. NULL_INSTANCE ignores all of them.
 */
package com.zalvevio.genomics.base.referencedata.download;

/**
 * Receive callbacks regarding {@link ReferenceDataItemDownloadRequest}
 *
 */
public interface BiomedicalReferenceDataItemDownloadCallback {

	BiomedicalReferenceDataItemDownloadCallback NULL_INSTANCE = new EmptyBiomedicalReferenceDataItemDownloadCallback();

	void onCancelled();

	void onSuspended();

	void onCompleted();

	void onResumed();

	void onRetry();

	void onFailure(String msg, Exception e);


}
