package com.zalvevio.api.genomics.base.referencedata.custom;

/**
 * 
 * Builder for a custom reference data set.
 * 
 *
 */

public interface CustomReferenceDataSetBuilder {

	/** 
	 * Set the location (database or file) for this data set. After setting the location,
	 * you need to create one or several elements of the data set using beginElement().
	 * @param location
	 * @return
	 */
	CustomReferenceDataSetBuilder setDataSetLocation(CustomDataSetLocation location);
	
    /**
     * Set the name of this data set.
     * @param name
     * @return The builder (allows method chaining).
     */
	CustomReferenceDataSetBuilder setName(String name);
	
    /** Set the description of this container (human readable name). */
	CustomReferenceDataSetBuilder setDescription(String description);
	
	/**
	 * Create an element for this data set. To start building an element, use this method to
	 * create an CustomReferenceDataElementBuilder for this element. Set the appropriate
	 * types and roles for the genomic data structure build and add the items you want to add
	 * to this element. When finished, call finish on the CustomReferenceDataElementBuilder.
	 * @return
	 */
	CustomReferenceDataElementBuilder beginElement();

	/**
	 * Finish and ensure that the data set is complete.
	 * @throws CustomReferenceDataException If the data set could not be created.
	 */
	void finish() throws CustomReferenceDataException;
	
	/**
	 * Abort building this data set. 
	 */
	void abort();
	
}
