package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.List;

/**
 * Base interface to locate elements inside a report.
 */
public interface ReportQuerying {
    /**
     * Get the table with a given identifier.
     * 
     * @param elementIdentifier The identifier of the table.
     * @return A table querying object.
     * @throws ReportQueryingException If no element has the identifier or it does not refer to a table.
     */
    ReportTableQuerying forTable(ReportElementIdentifier elementIdentifier)
            throws ReportQueryingException;
    
    /**
     * Similar to {@link #forTable(ReportElementIdentifier)}, but if the element does not exist,
     * return {@link ReportTableQuerying#NULL_INSTANCE}.
     */
    ReportTableQuerying tryForTable(ReportElementIdentifier elementIdentifier)
            throws ReportQueryingException;
    
    /**
     * If the element does not exist, return null, otherwise a table querying object.
     */
    ReportTableQuerying forTableOrNull(ReportElementIdentifier elementIdentifier)
            throws ReportQueryingException;
    
    /**
     * If the element does not exist, return null, otherwise the element.
     */
    ReportElement tryForElement(ReportElementIdentifier elementIdentifier);
    
    /**
     * If the element does not exist, return an empty list, otherwise a list of elements matching the partial id.
     */
    List<ReportElement> forPartialElements(ReportElementIdentifier id);
    
    /**
     * Each call creates a new querier bound to the given report. A null report is not rejected
     * here; it fails with a NullPointerException on the first query.
     */
    static ReportQuerying forReport(Report report) {
        return new DefaultReportQuerying(report);
    }
}
