/*
 * Checked exception for blast failures, created either from a message or by wrapping an underlying
 * cause.
 */
package com.zalvevio.api.base.algorithm.blast;

/**
 * Thrown when a blast search fails.
 */
public class BlastException extends Exception {

    private static final long serialVersionUID = 1L;

    public BlastException(String message) {
        super(message);
    }

    public BlastException(Throwable cause) {
        super(cause);
    }

}
