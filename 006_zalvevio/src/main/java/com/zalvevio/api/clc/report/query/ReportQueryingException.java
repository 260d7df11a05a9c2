package com.zalvevio.api.clc.report.query;

/**
 * An exception to be used for failed table queries.
 */
public class ReportQueryingException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Unchecked, so callers are not forced to catch it despite the throws clauses.
     */
    public ReportQueryingException(String message) {
        super(message);
    }
}
