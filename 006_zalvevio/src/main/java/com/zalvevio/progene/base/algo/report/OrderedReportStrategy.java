package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.free.datatypes.report.Report;

import java.util.List;

/**
 * Decides the order in which reports are combined. Implementations must treat the input list as
 * read-only.
 */
public interface OrderedReportStrategy {

    /**
     * 
     * @param inputOrderedReports The reports in the order given by the input. The implementation may reorder them. The implementation
     * may not change the input list; for example the implementation may (or may not) return the same list.
     * @return The ordered reports.
     */
    List<? extends Report> getOrdered(List<? extends Report> inputOrderedReports);
    
}
