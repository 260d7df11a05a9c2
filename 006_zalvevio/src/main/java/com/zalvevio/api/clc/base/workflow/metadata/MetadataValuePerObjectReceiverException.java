/*
 * Unchecked exception named for the per-object receiver, with constructors taking a message, a
 * cause, or both.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

public class MetadataValuePerObjectReceiverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MetadataValuePerObjectReceiverException(String message, Throwable e) {
        super(message, e);
    }

    public MetadataValuePerObjectReceiverException(String msg) {
        super(msg);
    }

    public MetadataValuePerObjectReceiverException(Throwable e) {
        super(e);
    }
}
