package com.zalvevio.api.clc.report.builder;

/**
 * If an element is being added with an identifier that already exists, this exception is thrown.
 *
 */
public class ReportBuilderDuplicateIdentifierException extends ReportBuilderException {
    private static final long serialVersionUID = 1L;

    /**
     * A ReportBuilderException subclass, so catching that type also catches duplicates.
     */
    public ReportBuilderDuplicateIdentifierException(final String message) {
        super(message);
    }
}
