/*
 * Template for report calculators: each public entry point stores the given Activity via
 * setActivity before the subclass computes its elements, so progress reporting is in place during
 * that work. createReport then passes the computed element list to the subclass, which assembles
 * the Report.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.List;

public abstract class AbstractReportCalculator extends AbstractProgressMeasurable implements ReportCalculator {
    @Override
    public final Report createReport(Activity pm) throws InterruptedException{
        setActivity(pm);
        return createReport(createReportElements());
    }
    @Override
    public final List<ReportElement> createReportElements(Activity pm) throws InterruptedException {
        setActivity(pm);
        return createReportElements();
    }
    protected abstract Report createReport(List<ReportElement> reportElements) throws InterruptedException;
    protected abstract List<ReportElement> createReportElements() throws InterruptedException;
}
