/*
 * Unchecked base exception for batch-set failures, extended by the unavailable and unexpected
 * variants.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

public class BatchSetException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BatchSetException(String message, Throwable cause) {
        super(message, cause);
    }

    public BatchSetException(String message) {
        super(message);
    }

}
