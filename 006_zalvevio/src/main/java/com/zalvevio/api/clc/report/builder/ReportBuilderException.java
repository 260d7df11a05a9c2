package com.zalvevio.api.clc.report.builder;

/**
 * Base class for all exceptions thrown by the {@link ReportBuilder} API. Subclass to provide more specific exceptions
 * for identified problems.
 *
 */
public class ReportBuilderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so builder misuse needs no throws clauses at call sites.
     */
    public ReportBuilderException(final String message) {
        super(message);
    }
}
