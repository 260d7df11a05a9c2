/*
 * Unchecked base exception for metadata lookups, so throws clauses are optional, and one catch
 * covers both subclasses.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query;

public class MetadataLookupException extends RuntimeException {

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
