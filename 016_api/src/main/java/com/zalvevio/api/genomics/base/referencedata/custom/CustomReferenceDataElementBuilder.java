package com.zalvevio.api.genomics.base.referencedata.custom;

import com.zalvevio.api.clc.referencedata.ReferenceDataElementType;

/**
 *
 * Builder for a custom reference data element.
 * 
 *
 */
public interface CustomReferenceDataElementBuilder {


	/**
	 * Set the type of the current element to be built.
	 * @param type
	 * @return
	 */
	CustomReferenceDataElementBuilder setType(ReferenceDataElementType type);
	
	/**
	 * Set the role of the current element to be built (optional).
	 * @param role
	 * @return
	 */
	CustomReferenceDataElementBuilder setRole(String role);

	/**
	 * Create an item for the current element.
	 * @return
	 */
	CustomReferenceDataItemBuilder beginItem(); 

	/**
	 * Finish this element. 
	 * @throws CustomReferenceDataException	
	 */
	void finish() throws CustomReferenceDataException;

	/**
	 * Abort this element building. 
	 */
	void abort();


}
