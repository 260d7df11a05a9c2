package com.zalvevio.api.clc.referencedata.acquire;

/**
 * <p>
 * An option for acquiring a reference data item or set from a source. The
 * descriptions of the option can be used to show the option to the user.
 * </p>
 * 
 */
public interface ReferenceDataAcquireOption {
	/**
	 * <p>
	 * A regular description of the option, from the point of view that it will
	 * happen in the future. An example could be "Download" for an option for
	 * downloading something from the internet.
	 * </p>
	 * 
	 * @return The description.
	 */
	String getDescription();

	/**
	 * <p>
	 * A description of the option being in progress. An example could be
	 * "Downloading" for an option for downloading something from the internet.
	 * </p>
	 * 
	 * @return The description.
	 */
	String getInProgressDescription();
}
