package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Receives the outcome of acquiring a single data element, with a separate method for success,
 * cancellation and failure.
 */
public interface ReferenceDataElementAcquireCallback {
	/**
	 * <p>
	 * Called on success, when the data file has been acquired.
	 * </p>
	 */
	public void onSuccess();

	/**
	 * <p>
	 * Called when acquiring was cancelled.
	 * </p>
	 */
	public void onCancelled();

	/**
	 * <p>
	 * Called on failure, when the data file could not be acquired.
	 * </p>
	 */
	public void onFailure(String failureMessage, Exception exception);
}
