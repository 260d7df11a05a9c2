package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

/**
 * A superclass of exceptions that can happen when looking up metadata.
 */
public class MetadataLookupException extends RuntimeException {
	/**
	 * Extends RuntimeException, so this and its subclasses are unchecked and throws clauses need
	 * not list them.
	 */
	private static final long serialVersionUID = -3995584813519385618L;

	public MetadataLookupException(String message, Throwable cause) {
		super(message, cause);
	}

	public MetadataLookupException(String message) {
		super(message);
	}

	public MetadataLookupException(Throwable cause) {
		super(cause);
	}

	
}
