package com.zalvevio.api.genomics.base.referencedata.custom;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * 
 * Builder for a custom reference data item.
 * 
 *
 */
public interface CustomReferenceDataItemBuilder {

	/**
	 * Set the name of the item to be built.
	 * @param name Name of the object
	 * @return
	 */
	CustomReferenceDataItemBuilder setName(String name);

	/**
	 * Set the url for the item. Use this for long data such as a sequence linking to an external DB file. 
	 * @param url
	 * @return
	 */
	CustomReferenceDataItemBuilder setUrl(String url);

	/**
	 * Set the ClcObject for this item. Use this is you have the data ready to import.
	 * The object is encoded into the data store immediately.
	 * @param object
	 * @return
	 * @throws CustomReferenceDataException
	 */
	CustomReferenceDataItemBuilder setObject(ClcObject object) throws CustomReferenceDataException;

	/**
	 * Set the url bean for the item. Use this for long data that is read from an stream, e.g. linking to an url
	 * or to an InMemory ClcUrlBean. 
	 * @param urlBean
	 * @return
	 */
	CustomReferenceDataItemBuilder setUrlBean(ClcUrlBean urlBean);

	/**
	 * Finish this item builder and add the item to the list.
	 */
	void finish() throws CustomReferenceDataException;
	
	/**
	 * Abort the building of this item. 
	 */
	void abort();

}
