/*
 * Read-only view of min, max, median, mean and standard deviation.
 */
package com.zalvevio.api.genomics.base.immune.compare;

public interface SummaryStatistics {

    double getMin();

    double getMax();

    double getMedian();

    double getMean();

    double getStandardDeviation();
}
