/*
 * Unchecked error thrown when a receiver cannot accept a metadata value.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class MetadataValueReceiverException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MetadataValueReceiverException( String message, Throwable cause ) {
		super( message, cause );
	}

	public MetadataValueReceiverException( String message ) {
		super( message );
	}

	public MetadataValueReceiverException( Throwable cause ) {
		super( cause );
	}

}
