/*
 * Carries a single flag telling whether a combined plot was added; NONE_ADDED is the shared false
 * result.
 */
package com.zalvevio.api.clc.report.combine;

public class SectionReportAdditionResult
{
    public static final SectionReportAdditionResult NONE_ADDED = new SectionReportAdditionResult(false);
    
    private final boolean addedCombinedPlot;

    public SectionReportAdditionResult(boolean addedCombinedPlot)
    {
        this.addedCombinedPlot = addedCombinedPlot;
    }

    public boolean isAddedCombinedPlot()
    {
        return addedCombinedPlot;
    }
}
