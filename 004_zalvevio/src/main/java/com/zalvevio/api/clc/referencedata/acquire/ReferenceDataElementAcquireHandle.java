package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Handle to an element acquisition in progress; reading progress may itself fail.
 */
public interface ReferenceDataElementAcquireHandle {
	/**
	 * <p>
	 * Looks up the progress of the acquisition of the data element
	 * represented by this instance.
	 * </p>
	 * 
	 * @return The progress.
	 */
	ReferenceDataAcquireProgress getProgress()
			throws ReferenceDataAcquireException;
}
