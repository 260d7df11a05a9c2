/*
 * Supplies a MetadataLookup on demand: either one handed over up front, or a failure that throws
 * an AlgoWarningException with a fixed message on every call.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

import com.zalvevio.api.base.algorithm.AlgoWarningException;

public interface MetadataLookupSource {

	MetadataLookup getMetadataLookup() throws AlgoWarningException;

	static MetadataLookupSource of(MetadataLookup metadataLookup) {
		return new GivenMetadataLookupSource(metadataLookup);
	}
	
	static MetadataLookupSource failing(String message) {
		return new FailingMetadataLookupSource(message);
	}
	
	/**
	 * Shared failing source. MetadataLookupSettableHelper recognises it by its
	 * FailingMetadataLookupSource type and then uses the inputs' own metadata without calling it.
	 */
	public static final MetadataLookupSource TOO_LATE = failing("Cannot look up metadata of upstream results after calculate has finished");

	public static class GivenMetadataLookupSource implements MetadataLookupSource {
		private final MetadataLookup metadataLookup;
		public GivenMetadataLookupSource(MetadataLookup metadataLookup) {
			this.metadataLookup = metadataLookup; 
		}
		@Override
		public MetadataLookup getMetadataLookup() {
			return metadataLookup;
		}
	}
	
	public static class FailingMetadataLookupSource implements MetadataLookupSource {
		private final String message;
		
		public FailingMetadataLookupSource(String message) {
			this.message = message;
		}
		
		@Override
		public MetadataLookup getMetadataLookup() throws AlgoWarningException {
			// Throws on every call, so no lookup is ever returned from this source.
			throw new AlgoWarningException(message);
		}
	}

}
