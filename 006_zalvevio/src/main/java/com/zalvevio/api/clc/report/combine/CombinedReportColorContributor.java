package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.free.datatypes.report.Report;

/**
 * Allows plugins to contribute to the finding the color of a combined report.
 */
public interface CombinedReportColorContributor
{
    /**
     * Returns the most-severe color found in the report.
     *
     * @param report the report to compute a color for.
     * @return the most-severe color found in the report.
     */
    public CombinedReportColor getColor( Report report );
}
