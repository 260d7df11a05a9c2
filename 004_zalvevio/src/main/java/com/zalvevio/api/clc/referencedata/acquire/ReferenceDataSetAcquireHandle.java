package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Handle to a data set acquisition in progress; reading progress may itself fail.
 */
public interface ReferenceDataSetAcquireHandle {
	/**
	 * <p>
	 * Looks up the progress of the acquisition of the data set
	 * represented by this instance.
	 * </p>
	 * 
	 * @return The progress.
	 */
	ReferenceDataAcquireProgress getProgress()
			throws ReferenceDataAcquireException;
}
