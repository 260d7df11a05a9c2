/*
 * Holds the reports and three display flags handed to a combined-report contributor. Each getter
 * returns exactly the value given to the constructor, with no checks or defaults. The reports
 * collection is kept by reference, not copied, so later changes made by the caller show through
 * getReports.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.clc.report.combine.CombinedReportContributorInput;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;

public class CombinedReportContributorInputImpl implements CombinedReportContributorInput {

    private final Collection<? extends Report> reports;
    private final boolean showPlots;
    private final boolean addDetailedOutliersTables;
    private final boolean singleSample;

    public CombinedReportContributorInputImpl(Collection<? extends Report> reports,
                                              boolean showPlots,
                                              boolean addDetailedOutliersTables,
                                              boolean singleSample)
    {
        // No null check is made, so a null collection is stored and returned by getReports as is.
        this.reports = reports;
        this.showPlots = showPlots;
        this.addDetailedOutliersTables = addDetailedOutliersTables;
        this.singleSample = singleSample;
    }

    @Override
    public Collection<? extends Report> getReports() {
        return reports;
    }

    @Override
    public boolean isShowPlots() {
        return showPlots;
    }

    @Override
    public boolean isAddDetailedOutliersTables() {
        return addDetailedOutliersTables;
    }

    @Override
    public boolean isSingleSample() {
        return singleSample;
    }
}
