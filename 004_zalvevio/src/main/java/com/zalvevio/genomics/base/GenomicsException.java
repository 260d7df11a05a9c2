/*
 * Offers constructors for a message, an underlying cause, or both; each passes straight to
 * Exception, so the cause stays reachable through getCause.
 */
package com.zalvevio.genomics.base;

/**
 * Checked exception for processing genomics data.
 */
public class GenomicsException extends Exception {

    private static final long serialVersionUID = 1L;

    public GenomicsException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public GenomicsException(final String message) {
        super(message);
    }

    public GenomicsException(final Throwable cause) {
        super(cause);
    }

}
