/*
 * Template for report calculators. Each public entry point first attaches the given Activity for
 * progress tracking and then calls the subclass's createReportElements. createReport then hands
 * those elements to the subclass's createReport(List) to build the Report. Both entry points are
 * final, so the activity is set before any subclass work runs.
 */
package com.zalvevio.api.clc.algorithms.report;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.List;

public abstract class AbstractReportCalculator extends AbstractProgressMeasurable implements ReportCalculator {

    @Override
    public final Report createReport(Activity activity) throws InterruptedException {
        setActivity(activity);
        final List<ReportElement> elements = createReportElements();
        return createReport( elements );
    }

    @Override
    public final List<ReportElement> createReportElements(Activity activity) throws InterruptedException {
        setActivity(activity);
        return createReportElements();
    }

    protected abstract Report createReport(List<ReportElement> elements) throws InterruptedException;

    protected abstract List<ReportElement> createReportElements() throws InterruptedException;
}
