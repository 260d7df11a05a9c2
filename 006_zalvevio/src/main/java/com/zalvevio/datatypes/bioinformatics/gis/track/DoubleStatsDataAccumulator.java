/*
 * Folds a stream of exactly n doubles into per-bucket minimum, maximum and average arrays, keeping
 * only the running statistics of the current bucket in memory. Values are fed in order through
 * accumulateValue, which closes a bucket each time granularity.level values have arrived. finish
 * must be called once after all n values; it closes any partial last bucket and wraps the arrays
 * in a DoubleStatsData.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

/**
 * Class to accumulate bucketed minimum, average and maximum statistics. This works iteratively, so that the entire
 * data vector does not need to be in memory while it is computed.
 */
public final class DoubleStatsDataAccumulator {
    private final int n;
    private final Granularity granularity;
    private final int bucketCount;
    private final double[] minimums;
    private final double[] maximums;
    private final double[] averages;
    private int count;
    private int bucket;
    private int indexInsideBucket;

    private double bucketMin = Double.POSITIVE_INFINITY;
    private double bucketMax = Double.NEGATIVE_INFINITY;
    private double bucketSum = 0;

    public DoubleStatsDataAccumulator(final int n, final Granularity granularity) {
        this.n = n;
        this.granularity = granularity;
        this.bucketCount = granularity.getBucketCount(n);
        minimums = new double[bucketCount];
        averages = new double[bucketCount];
        maximums = new double[bucketCount];
    }

    public void accumulateValue(final double value) {
        // More than n values are rejected, because count is the running total across all buckets,
        // not within one.
        if (count == n) {
            throw new IllegalStateException("Value count exceeded");
        }
        if (value < bucketMin) {
            bucketMin = value;
        }
        if (bucketMax < value) {
            bucketMax = value;
        }
        bucketSum += value;
        indexInsideBucket++;
        count++;
        if (indexInsideBucket == granularity.level) {
            finishBucket();
        }
    }

    private void finishBucket() {
        minimums[bucket] = bucketMin;
        maximums[bucket] = bucketMax;
        // Dividing by indexInsideBucket rather than level makes a partial last bucket average only
        // its own values: with n = 2500 and level 1000, the third bucket averages its 500 values.
        averages[bucket] = bucketSum / indexInsideBucket;
        bucketMin = Double.POSITIVE_INFINITY;
        bucketMax = Double.NEGATIVE_INFINITY;
        bucketSum = 0;
        indexInsideBucket = 0;
        bucket++;
    }

    public DoubleStatsData finish() {
        if (count != n) {
            throw new IllegalStateException("Value count not reached yet");
        }
        // Only a remainder leaves a bucket open; when n divides evenly, accumulateValue has
        // already closed the last full bucket.
        if (0 < (n % granularity.level)) {
            finishBucket();
        }
        return new DoubleStatsData(n, granularity, minimums, averages, maximums);
    }
}
