/*
 * Unchecked exception for failed current-metadata lookups, so callers need not declare it; the
 * three constructors mirror RuntimeException's.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class CurrentMetadataLookupException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CurrentMetadataLookupException(String message, Throwable cause) {
        super(message, cause);
    }

    public CurrentMetadataLookupException(String message) {
        super(message);
    }

    public CurrentMetadataLookupException(Throwable cause) {
        super(cause);
    }

}
