package com.zalvevio.api.clc.workflow.metadata;

/**
 * Null is the normal answer for inputs a provider does not handle, so callers must check for it.
 */
public interface MetadataTableSupplierProvider {
	
	/**
	 * Returns a MetadataTableSupplier if there is one relevant for the given data input, or "null" if not.
	 * 
	 * @param metadataTableSupplierProviderInput
	 *            the workflow element, its connections and parameter source
	 * @return the relevant supplier, or null if there is none
	 */
	MetadataTableSupplier tryGetMetadataSupplier(MetadataTableSupplierProviderInput metadataTableSupplierProviderInput);

}
