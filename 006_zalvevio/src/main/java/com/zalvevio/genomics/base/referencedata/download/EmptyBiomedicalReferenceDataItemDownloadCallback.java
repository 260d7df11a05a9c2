/*
 * Implements every download callback as a no-op, which gives the interface's NULL_INSTANCE a
 * listener that can be registered where no reaction is wanted.
 */
package com.zalvevio.genomics.base.referencedata.download;

public class EmptyBiomedicalReferenceDataItemDownloadCallback implements BiomedicalReferenceDataItemDownloadCallback{

	@Override
	public void onCompleted() {
	}

	@Override
	public void onSuspended() {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onResumed() {
	}

	@Override
	public void onRetry() {
	}

	@Override
	public void onFailure(String msg, Exception e) {
	}

}
