package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

/**
 * Implemented by algorithms that can be given a source of metadata lookups.
 */
public interface MetadataLookupSettableAlgo {

	/**
	 * Takes a source, not a lookup, so getting the lookup can fail with AlgoWarningException.
	 */
	void setMetadataLookupSource(MetadataLookupSource metadataLookupSource);
	
}
