package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.algorithms.HistoryInfoProvider;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Algorithm that produces a {@link ReportElement}.
 * 
 */
public interface ReportElementAlgorithm extends GuiAlgorithm, HistoryInfoProvider {

    /**
     * Returns the {@link ReportElement} of this algorithm.
     * 
     * @param manager
     *            current workbench
     * @return report element
     */
    ReportElement getReportElement(WorkbenchManager manager);

    /**
     * Returns the name of the ReportElement produced by this algorithm.
     * @return name.
     */
    String getName();

    /**
     * @return true if the inputs to this algorithm may be modified.
     */
    boolean mayModifyInput();
}
