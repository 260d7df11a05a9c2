package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

/**
 * Pairs single-index counts with a count value axis and one indexed domain axis.
 */
public interface SampleReportIndexedCounts {

    /**
     * This returns the counts
     */
    IndexedCounts getCounts();
    /**
     * This returns the value-axis
     */
    CountAxis getValueAxis();

    /**
     * This returns the domain-axis (the independent variable in a statistical sense)
     */
    IndexedAxis getDomainAxis();
}
