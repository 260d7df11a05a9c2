/*
 * Accepts a metadata value for a named column, and may reject it with
 * MetadataValueReceiverException.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;

public interface MetadataValueReceiver {
	void setMetadataValue( String columnName, MetadataValue value ) throws MetadataValueReceiverException ;
}
