/*
 * Unchecked exception thrown by BeanPropertyCopier for introspection, indexed-property and
 * reflective access failures, with or without a cause.
 */
package com.zalvevio.api.clientserver.services.serialization;

public class BeanPropertyCopierException extends RuntimeException {

    public BeanPropertyCopierException(String message, Throwable cause) {
	super(message, cause);
    }

    public BeanPropertyCopierException(String message) {
	super(message);
    }

    private static final long serialVersionUID = 1L;

}
