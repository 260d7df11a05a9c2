/*
 * Lists the per-target statistics a coverage analysis can work on, each pairing a target region
 * statistics column name with the Statistics used to merge one sample's values across several
 * overlapping targets.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.genomics.base.algo.trs.TargetRegionsStatisticsColumnNames;

public enum Metric implements Named {
    /**
     * GC percentage and both mean metrics merge by length-weighted mean, the median metrics by
     * median, and min and max by their own extreme.
     */
    GC_PERCENTAGE(TargetRegionsStatisticsColumnNames.GC_PERCENTAGE.getName(), Statistics.MEAN),
    MIN_COVERAGE(TargetRegionsStatisticsColumnNames.MIN_COVERAGE.getName(), Statistics.MIN),
    MAX_COVERAGE(TargetRegionsStatisticsColumnNames.MAX_COVERAGE.getName(), Statistics.MAX),
    MEAN_COVERAGE(TargetRegionsStatisticsColumnNames.MEAN_COVERAGE.getName(), Statistics.MEAN),
    MEDIAN_COVERAGE(TargetRegionsStatisticsColumnNames.MEDIAN_COVERAGE.getName(), Statistics.MEDIAN),
    MEAN_COVERAGE_EXCLUDING_ZERO(TargetRegionsStatisticsColumnNames.MEAN_COVERAGE_EXCLUDING_ZERO.getName(), Statistics.MEAN),
    MEDIAN_COVERAGE_EXCLUDING_ZERO(TargetRegionsStatisticsColumnNames.MEDIAN_COVERAGE_EXCLUDING_ZERO.getName(), Statistics.MEDIAN);

    private final String name;
    private final Statistics statistics;

    Metric(String name, Statistics statistic) {
        this.name = name;
        statistics = statistic;
    }

    @Override
    public String getName() {
        return name;
    }

    public Statistics getStatistics() {
        return statistics;
    }
}
