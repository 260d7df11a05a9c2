/*
 * Unchecked exception, thrown by IterateChainQueries when a level's lane has no matching metadata
 * column.
 */
package com.zalvevio.api.clc.base.workflow.control.explode;

public class IterateChainUnexpectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IterateChainUnexpectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public IterateChainUnexpectedException(String message) {
        super(message);
    }

    public IterateChainUnexpectedException(Throwable cause) {
        super(cause);
    }

}
