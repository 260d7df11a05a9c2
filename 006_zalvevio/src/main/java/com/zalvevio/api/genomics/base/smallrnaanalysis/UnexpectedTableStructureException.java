/*
 * Checked exception raised when a report table lacks an expected column or holds a count that does
 * not parse.
 */
package com.zalvevio.api.genomics.base.smallrnaanalysis;

public class UnexpectedTableStructureException extends Exception {

    private static final long	serialVersionUID	= 1L;

    public UnexpectedTableStructureException(final String message) {
	super(message);
    }

    public UnexpectedTableStructureException(final String message, final Throwable cause) {
	super(message, cause);
    }

}
