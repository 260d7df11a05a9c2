package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Unlike the element callback, the whole outcome of a set comes through one method and is split up
 * by the result.
 */
public interface ReferenceDataSetAcquireCallback {
	/**
	 * <p>
	 * Called when acquiring ended, failure or success.
	 * </p>
	 * 
	 * @param result The result of the acquisition.
	 */
	public void onDone(ReferenceDataSetAcquireResult result);
}
