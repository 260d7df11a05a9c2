/*
 * Factory for contributors, which can turn down an input through isSupported; that method accepts
 * every input unless overridden.
 */
package com.zalvevio.api.clc.report.combine;

public interface CombinedReportContributorRegistrant
{
    default public boolean isSupported(
        CombinedReportContributorInput input )
    {
        return true;
    }

    /**
     * The registry also calls this with an empty placeholder input to derive the registration key,
     * so it must cope with inputs that have no reports.
     */
    public CombinedReportContributor createContributor(
        CombinedReportContributorInput input );
}
