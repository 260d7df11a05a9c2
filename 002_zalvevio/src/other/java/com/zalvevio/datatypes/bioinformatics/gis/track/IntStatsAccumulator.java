/*
 * Reduces a fixed number of int values, supplied in order, to a minimum, mean and maximum for each
 * bucket of granularity.level consecutive values. add folds each value into the running bucket and
 * writes the bucket out once it holds level values. toStatsData is allowed only after exactly the
 * declared count has been added; it writes out a trailing partial bucket and passes the three
 * arrays to IntStatsData.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class IntStatsAccumulator {
    private final int valueCount;
    private final Granularity granularity;
    private final int bucketCount;
    private final int[] bucketMins;
    private final int[] bucketMaxs;
    private final double[] bucketMeans;
    private int addedCount;
    private int bucketIndex;
    private int bucketFill;
    /**
     * Starting at the opposite extremes lets the first value of each bucket replace both.
     */
    private int currentMin = Integer.MAX_VALUE;
    private int currentMax = Integer.MIN_VALUE;
    /**
     * A long, so that summing large ints within a bucket cannot overflow before the mean is taken.
     */
    private long currentSum = 0;

    public IntStatsAccumulator(int count, Granularity granularity) {
        this.valueCount = count;
        this.granularity = granularity;
        this.bucketCount = granularity.getBucketCount(count);
        this.bucketMins = new int[this.bucketCount];
        this.bucketMeans = new double[this.bucketCount];
        this.bucketMaxs = new int[this.bucketCount];
    }

    public void add(int value) {
        try {
            // Adding beyond the declared count throws IllegalStateException and changes no state.
            if (this.addedCount == this.valueCount) {
                throw new IllegalStateException("Value count exceeded");
            }
            try {
                if (value < this.currentMin) {
                    this.currentMin = value;
                }
                try {
                    if (this.currentMax < value) {
                        this.currentMax = value;
                    }
                    try {
                        this.currentSum += value;
                        this.bucketFill++;
                        this.addedCount++;
                        if (this.bucketFill == this.granularity.level) {
                            flushBucket();
                        }
                    } catch (IllegalStateException internalException) {
                        throw internalException;
                    }
                } catch (IllegalStateException internalException2) {
                    throw internalException2;
                }
            } catch (IllegalStateException internalException3) {
                throw internalException3;
            }
        } catch (IllegalStateException internalException4) {
            throw internalException4;
        }
    }

    /**
     * Stores the running min, max and mean at bucketIndex, then resets and advances; the mean
     * divides by bucketFill, so a partial bucket averages only its own values.
     */
    private void flushBucket() {
        this.bucketMins[this.bucketIndex] = this.currentMin;
        this.bucketMaxs[this.bucketIndex] = this.currentMax;
        this.bucketMeans[this.bucketIndex] = (double) this.currentSum / this.bucketFill;
        this.currentMin = Integer.MAX_VALUE;
        this.currentMax = Integer.MIN_VALUE;
        this.currentSum = 0L;
        this.bucketFill = 0;
        this.bucketIndex++;
    }

    public IntStatsData toStatsData() {
        try {
            // With level 4 and count 10, add writes buckets after values 4 and 8, and 10 % 4 = 2
            // sends the last two values through the flush below; a count of 0 skips the flush.
            if (this.addedCount != this.valueCount) {
                throw new IllegalStateException("Value count not reached yet");
            }
            try {
                // the last bucket is only partly filled and has not been flushed yet
                if (0 < (this.valueCount % this.granularity.level)) {
                    flushBucket();
                }
                return new IntStatsData(this.valueCount, this.granularity, this.bucketMins, this.bucketMeans, this.bucketMaxs);
            } catch (IllegalStateException internalException) {
                throw internalException;
            }
        } catch (IllegalStateException internalException2) {
            throw internalException2;
        }
    }
}
