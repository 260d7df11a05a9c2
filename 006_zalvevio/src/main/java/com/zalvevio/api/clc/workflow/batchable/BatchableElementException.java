/*
 * Checked exception for failures while listing batches or filling batch parameters; the three
 * constructors take a message, a cause, or both.
 */
package com.zalvevio.api.clc.workflow.batchable;

public class BatchableElementException extends Exception {

    private static final long serialVersionUID = 1L;

    public BatchableElementException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public BatchableElementException(String s) {
        super(s);
    }

    public BatchableElementException(Throwable throwable) {
        super(throwable);
    }

}
