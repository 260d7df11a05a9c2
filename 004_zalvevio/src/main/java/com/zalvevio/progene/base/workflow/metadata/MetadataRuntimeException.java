/*
 * Unchecked exception for metadata failures, created with a message and optionally the underlying
 * cause.
 */
package com.zalvevio.progene.base.workflow.metadata;

public class MetadataRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

	public MetadataRuntimeException(String message, Throwable e) {
        super(message, e);
    }

    public MetadataRuntimeException(String message) {
        super(message);
    }
}
