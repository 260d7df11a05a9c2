/*
 * Unchecked failure from an executor; the two-argument constructor keeps the underlying exception
 * as cause so its stack trace survives.
 */
package com.zalvevio.api.clc.util.executor;

public class LongRunningExecutorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LongRunningExecutorException(String message, Throwable cause) {
        super(message, cause);
    }

    public LongRunningExecutorException(String message) {
        super(message);
    }
}
