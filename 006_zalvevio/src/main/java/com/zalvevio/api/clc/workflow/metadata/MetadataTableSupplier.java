package com.zalvevio.api.clc.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;

/**
 * Supplies per-sample metadata for a workflow element. MetadataTableSupplierUserException extends
 * MetadataTableSupplierException, so catch the user exception first to tell the two apart.
 */
public interface MetadataTableSupplier {

	/**
	 * Return a {@link MetadataTable} describing individual sample metadata that
	 * is relevant to the particular workflow element and its connections.
	 * If for any reason a {@link MetadataTable} cannot be returned, it is
	 * appropriate to throw a {@link MetadataTableSupplierUserException}.
	 * 
	 * @return a {@link MetadataTable} describing individual sample metadata that is
	 *         relevant to the particular input
	 * @throws MetadataTableSupplierUserException
	 *             if a {@link MetadataTable} cannot be returned and the error
	 *             is caused by a required user action
	 * @throws MetadataTableSupplierException
	 *             if a {@link MetadataTable} cannot be returned due to a
	 *             non-user-related error, such as a technical error
	 */
	MetadataTable getMetadataTable() throws MetadataTableSupplierUserException, MetadataTableSupplierException;

}
