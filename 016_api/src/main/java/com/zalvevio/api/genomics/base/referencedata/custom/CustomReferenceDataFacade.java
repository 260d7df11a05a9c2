package com.zalvevio.api.genomics.base.referencedata.custom;

/**
 * 
 * API for creating custom reference data.
 * 
 *
 */
public interface CustomReferenceDataFacade {

	/**
	 * Create a new custom reference data set.
	 * After creating the builder, you need to call finish() or abort() on it to ensure
	 * that the appropriate resources are allocated. After finishing the items of the
	 * set are available. 
	 * @return
	 */
	CustomReferenceDataSetBuilder beginCreateCustomDataSet();

}
