/*
 * Unchecked exception for a current-metadata value that cannot be supplied; because it extends
 * RuntimeException, callers do not have to catch it.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

/**
 * The base-class for {@link CurrentMetadataLookup#getValue(String) } exceptions
 */
public class CurrentMetadataLookupException extends RuntimeException {
    private static final long serialVersionUID = 0x00000001L;

    public CurrentMetadataLookupException(String msg, Throwable exc) {
        super(msg, exc);
    }

    public CurrentMetadataLookupException(String msg) {
        super(msg);
    }

    public CurrentMetadataLookupException(Throwable exc) {
        super(exc);
    }
}
