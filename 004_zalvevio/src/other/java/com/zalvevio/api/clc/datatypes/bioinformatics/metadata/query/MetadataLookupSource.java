/*
 * Supplies a MetadataLookup on demand. It is either a fixed lookup given up front, or a source
 * whose every request throws AlgoWarningException with a stored message.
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
	 * Returns the lookup passed to of without checking it, so of(null) yields null.
	 */
	static class GivenMetadataLookupSource implements MetadataLookupSource {

		private final MetadataLookup metadataLookup;
		public GivenMetadataLookupSource(MetadataLookup metadataLookup) {
			this.metadataLookup = metadataLookup;
		}

		@Override
		public MetadataLookup getMetadataLookup() {
			return metadataLookup;
		}
	}
	
	static class FailingMetadataLookupSource implements MetadataLookupSource {

		public FailingMetadataLookupSource(String message) {
			this.message = message;
		}

		private final String message;
		
		@Override
		public MetadataLookup getMetadataLookup() throws AlgoWarningException {
			// A new exception is created on each call, carrying the same message.
			throw new AlgoWarningException(message);
		}
	}
	
	/**
	 * Interface fields are implicitly public static final, so this single failing source is shared
	 * by all users.
	 */
	MetadataLookupSource TOO_LATE = failing("Cannot look up metadata of upstream results after calculate has finished");
	
	
}
