package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Callback that ignores every outcome, for callers that start acquiring an element but do not need
 * to know how it ended.
 */
public class EmptyReferenceDataElementAcquireCallback implements ReferenceDataElementAcquireCallback {

	public void onSuccess() {
		// Do nothing
	}

	public void onCancelled() {
		// Do nothing
	}

	public void onFailure(String message, Exception ex) {
		// Do nothing
	}

}
