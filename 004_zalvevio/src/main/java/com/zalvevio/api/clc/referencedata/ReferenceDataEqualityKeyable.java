package com.zalvevio.api.clc.referencedata;

/**
 * <p>Interface exposed by the basic public reference data class hierarchy, for instance the
 * {@link ReferenceDataItem}, {@link ReferenceDataElement}, {@link ReferenceDataSet} and the
 * {@link ReferenceDataSetGroup} interfaces. They all allow access to
 * a ReferenceDataEqualityKey instance which can be used to uniquely identify the corresponding object 
 * referenced.</p>
 * 
 * <p>The ReferenceDataEqualityKey instance may be used to test equality or group otherwise
 * unrelated instances of object that represent the same underlying server reference data objects.</p>
 *
 */

public interface ReferenceDataEqualityKeyable {

	/**
	 * Sub-interfaces narrow this to their own key type. Equal keys mean the same underlying object
	 * even when the instances holding them differ.
	 */
	public ReferenceDataEqualityKey getEqualityKey();

}
