/*
 * Template base for report calculators. Each public entry point first binds the given activity as
 * the progress measurer. It then defers to the subclass hooks, which compute the elements and
 * assemble them into a Report.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.List;

public abstract class AbstractReportCalculator extends AbstractProgressMeasurable implements ReportCalculator {

    public final Report createReport(Activity progressMeasurer) throws InterruptedException {
        setProgressMeasurer(progressMeasurer);
        // The elements are computed before createReport(List) receives them, so both hooks run
        // against the measurer set on the line above.
        return createReport(createReportElements());
    }

    public final List<ReportElement> createReportElements(Activity progressMeasurer) throws InterruptedException {
        setProgressMeasurer(progressMeasurer);
        return createReportElements();
    }

    protected abstract Report createReport(List<ReportElement> elements)
            throws InterruptedException;

    protected abstract List<ReportElement> createReportElements()
            throws InterruptedException;
}
