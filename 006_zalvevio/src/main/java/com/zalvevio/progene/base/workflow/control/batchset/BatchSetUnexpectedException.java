package com.zalvevio.progene.base.workflow.control.batchset;

/**
 * Indicates an expectation about the set of input/iterate elements was broken.
 */
public class BatchSetUnexpectedException extends BatchSetException {

    private static final long serialVersionUID = 1L;

    /**
     * For broken internal expectations, as opposed to a batch set that is unavailable.
     */
    public BatchSetUnexpectedException(String message) {
        super(message);
    }

    public BatchSetUnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }

}
