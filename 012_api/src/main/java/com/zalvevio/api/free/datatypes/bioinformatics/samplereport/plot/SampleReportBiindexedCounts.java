package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.plot;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;

/**
 * Pairs two-index counts with a count value axis and two indexed domain axes, major and minor.
 */
public interface SampleReportBiindexedCounts {

    /**
     * This returns the biindexed counts
     */
    BiindexedCounts getCounts();
    /**
     * This returns the value axis
     */
    CountAxis getValueAxis();

    /**
     * This returns the major domain axis
     */
    IndexedAxis getMajorDomainAxis();

    /**
     * This returns the minor domain axis
     */
    IndexedAxis getMinorDomainAxis();
}
