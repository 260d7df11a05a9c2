package com.zalvevio.api.clc.referencedata.acquire;

/**
 * Progress snapshot returned by the acquire handles, pairing a fractional value with text that can
 * be shown to the user.
 */
public interface ReferenceDataAcquireProgress {
	/**
	 * <p>
	 * Fractional progress of the acquisition.
	 * </p>
	 * 
	 * @return The fractional progress.
	 */
	double getProgress();

	/**
	 * <p>
	 * User-friendly description of what is being acquired.
	 * </p>
	 * 
	 * @return The description.
	 */
	String getDescription();
}
