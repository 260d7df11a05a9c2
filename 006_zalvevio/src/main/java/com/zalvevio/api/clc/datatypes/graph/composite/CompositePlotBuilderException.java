package com.zalvevio.api.clc.datatypes.graph.composite;

/**
 * The exception fired when the {@link CompositePlot} setup is incorrect.
 *
 * @see CompositePlotBuilder
 */
public class CompositePlotBuilderException extends RuntimeException {

    /**
     * The exception is unchecked, so builder misuse surfaces from setters, endSeries or finish
     * without throws clauses.
     */
    private static final long serialVersionUID = 1L;

    public CompositePlotBuilderException(String message, Throwable cause) {
        super(message, cause);
    }

    public CompositePlotBuilderException(String message) {
        super(message);
    }
}
