/*
 * Unchecked exception reporting bean property copying failures, optionally wrapping the underlying
 * cause.
 */
package com.zalvevio.api.clientserver.services.serialization;

public class BeanPropertyCopierException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public BeanPropertyCopierException( String message, Throwable t ) {
		super( message, t );
	}
	
	public BeanPropertyCopierException( String message ) {
		super( message );
	}
	
}
