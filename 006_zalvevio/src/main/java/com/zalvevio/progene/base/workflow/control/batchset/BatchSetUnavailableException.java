package com.zalvevio.progene.base.workflow.control.batchset;

/**
 * Indicates that there is no batch set
 * for a particular iterate
 */
public class BatchSetUnavailableException extends BatchSetException {

    private static final long serialVersionUID = 1L;

    private final boolean blocking;

    public BatchSetUnavailableException(String message, boolean blocking) {
        super(message);
        this.blocking = blocking;
    }

    /**
     * Non-blocking unless stated otherwise.
     */
    public BatchSetUnavailableException(String message) {
        this(message, false);
    }

    public boolean isBlocking() {
        return blocking;
    }

}
