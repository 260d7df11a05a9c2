package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * Exception thrown if an unexpected error occurs while splitting in iterate units.
 */
public class IterateUnitsSplitterUnexpectedException extends RuntimeException {
    /**
     * This is unchecked, so it can be thrown from methods that declare no exceptions.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of {@link IterateUnitsSplitterUnexpectedException}.
     * @param message the error message
     */
    public IterateUnitsSplitterUnexpectedException(String message) {
        super(message);
    }
}
