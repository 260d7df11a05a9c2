/*
 * Exposes the reports being combined and the display options that a contributor reads: plots,
 * detailed outlier tables and single-sample mode.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.free.datatypes.report.Report;

import java.util.Collection;

public interface CombinedReportContributorInput
{
    public Collection<? extends Report> getReports();

    public boolean isShowPlots();

    public boolean isAddDetailedOutliersTables();

    public boolean isSingleSample();
}
