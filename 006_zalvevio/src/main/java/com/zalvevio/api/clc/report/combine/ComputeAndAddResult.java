/*
 * Immutable pair that holds a section's computations together with the result of adding that
 * section to a report, so both can be returned from one call.
 */
package com.zalvevio.api.clc.report.combine;

public class ComputeAndAddResult
{
    private final SectionComputations computations;

    private final SectionReportAdditionResult additionResult;

    public ComputeAndAddResult(
        SectionComputations computations,
        SectionReportAdditionResult additionResult )
    {
        this.computations = computations;
        this.additionResult = additionResult;
    }

    public SectionComputations getComputations()
    {
        return computations;
    }

    public SectionReportAdditionResult getAdditionResult()
    {
        return additionResult;
    }
}
