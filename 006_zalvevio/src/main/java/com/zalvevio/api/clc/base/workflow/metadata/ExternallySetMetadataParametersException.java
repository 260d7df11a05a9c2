/*
 * Unchecked exception for malformed stored metadata entries or an undeserializable mapping, so
 * callers need not declare it.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class ExternallySetMetadataParametersException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExternallySetMetadataParametersException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExternallySetMetadataParametersException(String message) {
        super(message);
    }

}
