package com.zalvevio.api.genomics.base.workflow.branch.coverage;

import com.zalvevio.api.free.datatypes.report.Report;

/**
 * A "contributor" to {@code CoverageAccessor}'s common access over coverage statistics support.
 * See documentation in {@code CoverageAccessor} for more details.
 *
 * @see CoverageAccessor
 */
public interface CoverageAccessorContributor {
    
    /**
     * CoverageAccessor calls this before any getter. getDescription text is joined into the error
     * message when no contributor supports a report.
     */
    boolean supports(Report report);

    String getDescription();
    long getMinCoverage(Report report) throws CoverageAccessorException;
    long getMaxCoverage(Report report) throws CoverageAccessorException;
    double getMedianCoverage(Report report) throws CoverageAccessorException;
    double getAverageCoverage(Report report) throws CoverageAccessorException;
    
}
