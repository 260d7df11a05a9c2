/*
 * A contributor that may prepare a combined report and then must add to it; prepareReport does
 * nothing unless overridden, and the priority defaults to the shared default constant.
 */
package com.zalvevio.api.clc.report.combine;

public interface CombinedReportContributor
{
    default public double getPriority()
    {
        return CombinedReportContributorPriorities.DEFAULT_PRIORITY;
    }

    default public void prepareReport(
        PrepareReportContext context )
    {
    }

    public void addToReport(
        AddToReportContext context );
}
