package com.zalvevio.api.free.datatypes.report.identifier;

/**
 * An interface for elements of a report that can return a ReportIdentifierBase as identifier
 */
public interface ReportIdentifiable {
    /**
     * the function that return the identifier
     * @return the report identifier
     */
    ReportIdentifierBase getIdentifier();
}
