package com.zalvevio.api.clc.base.workflow.metadata;

/**
 * Unchecked, so code using a receiver is not forced to catch it.
 */
public class MetadataValueReceiverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MetadataValueReceiverException(String message, Throwable e) {
        super(message, e);
    }

    public MetadataValueReceiverException(String msg) {
        super(msg);
    }

    public MetadataValueReceiverException(Throwable e) {
        super(e);
    }
}
