package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Builds per-bucket min, mean and max of expression values over a region, with each bucket
 * spanning granularity.level positions except possibly the last.
 */
public final class DoubleStatsBuilder2 {

    private final int length;
    private final Granularity granularity;
    private final int bucketCount;

    private final double[] bucketMins;
    private final double[] bucketMaxs;
    private final double[] bucketMeans;


    /**
     * Positions covered in the current bucket. It is cleared after every bucket.
     */
    private final BitSet coveredPositions;

    /**
     * Slot where the next finished bucket is stored. Only resetBucket advances it, once per
     * bucket.
     */
    private int bucketIndex;
    private int coveredCount;
    private boolean empty = true;
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private double sum = 0;

    /**
     * Create a new DoubleStatsBuilder2 used to build stats over a
     * feature track of an underlying region.
     *
     * @param length The length over which the stats will be built.
     * @param granularity The granularity used when building the stats.
     */
    private DoubleStatsBuilder2(int length, Granularity granularity) {
        this.length = length;
        this.granularity = granularity;
        this.bucketCount = granularity.getBucketCount(length);

        // This is only a sizing hint, because a BitSet grows as needed.
        coveredPositions = new BitSet(granularity.level + 1);

        this.bucketMins = new double[bucketCount];
        this.bucketMeans = new double[bucketCount];
        this.bucketMaxs = new double[bucketCount];
    }

    public static DoubleStatsData computeStats(int length, Granularity granularity, FeatureContainer featureContainer) {
        DoubleStatsBuilder2 statsBuilder = new DoubleStatsBuilder2(length, granularity);

        // Because the level must divide this chunk size, chunk edges fall on bucket edges and no
        // bucket spans two chunks. For example, level 1000 gives 1000 buckets per full chunk.
        final int bufferSize = 1000000;

        if(granularity.level > bufferSize) {
            throw new IllegalArgumentException("Granularity level must be less than " + bufferSize + " but was " + granularity.level);
        }

        if(!(bufferSize % granularity.level == 0)) {
            throw new IllegalArgumentException("Unsupported granularity " + granularity.level +
                                       ". Granularity must divide into " + bufferSize + " with no remainder.");

        }
        // Loop over the region in buffer size chunks
        for(int cursorStart = 0; cursorStart < length; cursorStart += bufferSize) {

            // The final chunk is shorter when length is not a multiple of the chunk size.
            int cursorLength = Math.min(bufferSize, length - cursorStart);
            // The lock is held while this chunk's features are read and all of its buckets are
            // computed.
            synchronized (featureContainer) {
                // Iterate over all features in this part of the region
                List<Feature> buffer = new ArrayList<Feature>();
                Iterator<Feature> it = featureContainer.getIterator("Expression", cursorStart, cursorStart + cursorLength, 0);
                while(it.hasNext()) {
                    buffer.add(it.next());
                }
                // This local index shadows the field. The stored slot stays in step only because
                // every pass calls finishBucket exactly once.
                for(int bucketIndex = 0; bucketIndex < granularity.getBucketCount(cursorLength); bucketIndex++) {
                    int bucketStart = cursorStart + bucketIndex * granularity.level;
                    // The last bucket of the region may be short. For example, length 2500 at
                    // level 1000 gives a final bucket of 500.
                    int bucketLength = Math.min(granularity.level, length - bucketStart);

                    for(Feature feature : buffer) {
                        // Skipping NaN values means a bucket touched only by NaN-valued features
                        // is stored as empty.
                        double val = ExpressionFeature.extractExpressionValue(feature);
                        if(Double.isNaN(val)) {
                            // If this value is unknown, skip it and don't count it in the bucket
                            continue;
                        }
                        // Each interval of a multi-interval feature is accumulated separately.
                        for(Interval interval : feature.getRegion()) {
                            statsBuilder.accumulate(bucketStart, bucketLength, interval, val);
                        }
                    }
                    statsBuilder.finishBucket();
                }
            }
        }


        return statsBuilder.createStats();
    }


    /**
     * Folds one interval's value into the current bucket, clipped to the bucket's span.
     */
    private void accumulate(int bucketStart, int bucketLength, Interval interval, double value) {
        // Ignore the interval if it lies completely left or right of the bucket
        if(interval.getLastPos().getMax() <= bucketStart) {
            // Interval is left of the bucket
            return;
        }
        if(interval.getFirstPos().getMin() >= bucketStart + bucketLength) {
            // Interval is right of this bucket - maybe it will work for the next?
            return;
        }

        // Transform the interval into the canonical form interval [a; b]
        // corresponding to in-bucket positions so that 0 <= a <= b <= bucketLength

        int a = Math.max(bucketStart, interval.getFirstPos().getMin()) - bucketStart;
        // For example, bucketStart 1000, bucketLength 1000 and interval 900..1200 give a = 0 and b
        // = 200.
        int b = Math.min(bucketStart + bucketLength, interval.getLastPos().getMax()) - bucketStart;

        if(value < min) {
            min = value;
        }
        if(max < value) {
            max = value;
        }

        // Set the bits from a to b (inclusive)
        coveredPositions.set(a, b+1);
        // Each value is weighted by b - a positions.
        sum += (b - a) * value;
        empty = false;
        // The mean divides by the bucket length, so uncovered positions count as zero. For
        // example, value 5 over 200 positions in a 1000-long bucket gives a mean of 1.
        coveredCount = Math.min(bucketLength, granularity.level);
    }

    /**
     * A bucket with no accumulated values stores zero for all three stats.
     */
    private void storeEmptyBucket() {
        bucketMins[bucketIndex] = 0;
        bucketMaxs[bucketIndex] = 0;
        bucketMeans[bucketIndex] = 0;

        resetBucket();
    }

    private void storeBucket() {
        bucketMins[bucketIndex] = min;
        bucketMaxs[bucketIndex] = max;
        bucketMeans[bucketIndex] = sum / coveredCount;

        resetBucket();
    }

    /**
     * Clears all per-bucket accumulators and moves to the next slot.
     */
    private void resetBucket() {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;

        empty = true;
        coveredPositions.clear();
        sum = 0;
        coveredCount = 0;

        bucketIndex++;
    }

    private void finishBucket() {
        if(empty) {
            storeEmptyBucket();
        } else {
            // If the covered positions for this bucket does not cover the whole bucket
            // we have to account for 0-values in the bucket
            if(coveredPositions.cardinality() <= granularity.level) {
                // Uncovered positions count as zero, so the range is widened to include 0. For
                // example, all values 3 become min 0, max 3.
                if (min > 0) {
                    min = 0;
                }
                if (max < 0) {
                    max = 0;
                }
            }
            storeBucket();
        }
    }

    /**
     * The bucket arrays are passed on without copying.
     */
    private DoubleStatsData createStats() {
        return new DoubleStatsData(length, granularity, bucketMins, bucketMeans, bucketMaxs);
    }
}
