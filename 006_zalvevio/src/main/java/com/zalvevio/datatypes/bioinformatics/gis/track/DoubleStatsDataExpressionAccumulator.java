package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Class to accumulate bucketed statistics. This is an extension of DoubleStatsDataAccumulator that will accumulate into the correct buckets
 * based on feature positions. It is used for expression features only, together with a feature container and ExpressionFeature.
 * Note that in order to reduce memory usage, it is using features within chunks of 1 million positions (FEATURE_WINDOW).
 */
public final class DoubleStatsDataExpressionAccumulator {
    private static final int FEATURE_WINDOW = 1000000;
    private final int n;
    private final Granularity granularity;
    private final int bucketCount;
    private final double[] minimums;
    private final double[] maximums;
    private final double[] averages;
    private final BitSet visited;
    private int bucket;
    private int indexInsideBucket;
    private boolean isBucketEmpty = true;

    private double bucketMin = Double.POSITIVE_INFINITY;
    private double bucketMax = Double.NEGATIVE_INFINITY;
    private double bucketSum = 0;

    private DoubleStatsDataExpressionAccumulator(final int n, final Granularity granularity) {
        this.n = n;
        this.granularity = granularity;
        this.bucketCount = granularity.getBucketCount(n);
        visited = new BitSet(granularity.level + 1);
        minimums = new double[bucketCount];
        averages = new double[bucketCount];
        maximums = new double[bucketCount];
    }

    /**
     * This is the main method for the class. The purpose of this method is:
     *
     * For an expression track, each feature has a real value (the actual expression value), and is anchored to a specific region.
     * Reading the features of the container in position chunks of size FEATURE_WINDOW, this method will extract the
     * relevant features and their expression values, and construct a DoubleStatsData object with the expression values in the correct buckets.
     *
     * @param n The size of this data set
     * @param granularity The granularity that we want the data bucketed in
     * @param container The container with the expression features of a track.
     * @return A DoubleStatsData object with the expression values filled in the correct interval to position relationship on buckets.
     */
    public static DoubleStatsData fillDoubleStatsDataFromFeatureContainer(final int n, final Granularity granularity, final FeatureContainer container) {
        DoubleStatsDataExpressionAccumulator statsDataAcc = new DoubleStatsDataExpressionAccumulator(n, granularity);
        // The level must divide FEATURE_WINDOW so that chunk and bucket edges line up and bucket
        // indices run on across chunks; with level 1000, each full chunk fills exactly 1000
        // buckets.
        if (FEATURE_WINDOW < granularity.level) {
            throw new IllegalArgumentException("Granularity level must be less than " + FEATURE_WINDOW + " but was " + granularity.level);
        } else if (FEATURE_WINDOW % granularity.level != 0) {
            throw new IllegalArgumentException("Unsupported granularity " + granularity.level + ". Granularity must divide into " + FEATURE_WINDOW + " with no remainder.");
        }

        int firstOffset = 0;

        // this is the main outer loop, looping over buckets of size FEATURE_WINDOW
        while (firstOffset < n) {
            int valuesLeftOuter = Math.min(FEATURE_WINDOW, n - firstOffset);
            // access to the container is synchronized while the features of the current chunk are read and processed
            synchronized (container) {
                // this is a record of the features relevant for the current FEATURE_WINDOW iteration, this is to avoid going back to the container multiple times
                List<Feature> featureCache = new ArrayList<Feature>();
                // Only features of type "Expression" overlapping the current chunk are read. A
                // feature that crosses a chunk edge appears in both chunks, but each bucket clips
                // it to its own range.
                for (Iterator<Feature> it = container.getIterator("Expression", firstOffset, firstOffset + valuesLeftOuter, 0); it.hasNext();) {
                    featureCache.add(it.next());
                }

                // this is the loop for every bucket in the destination DoubleStatsData
                for (int count = 0; count < granularity.getBucketCount(valuesLeftOuter); count++) {
                    int srcOffset = firstOffset + (count * granularity.level);
                    // Only the last bucket of the data set can be shorter than the level.
                    int valuesLeft = Math.min(granularity.level, n - srcOffset);
                    // this loop for every feature - region in order to add their values to the correct bucket in the StatsDataAccumulator
                    for (Feature f : featureCache) {
                        double v = ExpressionFeature.extractExpressionValue(f);
                        // if expression value is NaN, just skip to the next feature
                        if (!Double.isNaN(v)) {
                            Region region = f.getRegion();
                            // this loop is for the units of the compound region of the feature, if there are multiple interval anchors for an expression value
                            for (Interval interval : region) {
                                statsDataAcc.accumulateValue(srcOffset, valuesLeft, interval, v);
                            }
                        }
                    }
                    // after going through the relevant features, the bucket has to be finished.
                    statsDataAcc.finishRegionBucket();
                }
                firstOffset += FEATURE_WINDOW;
            }
        }
        return statsDataAcc.createDoubleStatsData();
    }

    /**
     * This method is the actual accumulator
     *
     * This method will exclude any interval that is outside of the current bucket,
     * then calculate the start and end of the relevant positions of the interval
     *
     * Then it will update min and max values according to the value provided, add it to the visited bits to deduce if we had filled the whole bucket
     * with statistics if we need to include 0 as min or max, and finally set a flag for a filled bucket, to ensure that it is not considered empty.
     *
     * @param srcOffset The offset in the whole track for current bucket
     * @param valuesLeft The amount of values left in the positions being added
     * @param interval The position interval
     * @param value The value of the expression value
     */
    private void accumulateValue(int srcOffset, final int valuesLeft, final Interval interval, final double value) {
        // Intervals that end at or before the bucket start, or begin at or after its end, add
        // nothing.
        if (interval.getLastPos().getMax() <= srcOffset) {
            return;
        } else if (interval.getFirstPos().getMin() >= srcOffset + valuesLeft) {
            return;
        }
        // start and end are relative to the bucket. With srcOffset 2000, valuesLeft 1000 and an
        // interval from 1500 to 2300, start is 0 and end is 300, and the sum grows by 300 * value.
        final int start = Math.max(srcOffset, interval.getFirstPos().getMin()) - srcOffset;
        final int end = Math.min(srcOffset + valuesLeft, interval.getLastPos().getMax()) - srcOffset;
        if (value < bucketMin) {
            bucketMin = value;
        }
        if (bucketMax < value) {
            bucketMax = value;
        }
        visited.set(start, end + 1);
        bucketSum += (end - start) * value;
        isBucketEmpty = false;
        // The divisor is the full bucket width, not the covered length, so positions no feature
        // covers count as 0 in the average.
        indexInsideBucket = Math.min(valuesLeft, granularity.level);
    }

    private void addEmptyBucket() {
        minimums[bucket] = 0;
        maximums[bucket] = 0;
        averages[bucket] = 0;
        startNewBucket();
    }
    
    private void finishBucket() {
        minimums[bucket] = bucketMin;
        maximums[bucket] = bucketMax;
        averages[bucket] = bucketSum / indexInsideBucket;
        startNewBucket();
    }

    private void startNewBucket() {
        bucketMin = Double.POSITIVE_INFINITY;
        bucketMax = Double.NEGATIVE_INFINITY;
        isBucketEmpty = true;
        visited.clear();
        bucketSum = 0;
        indexInsideBucket = 0;
        bucket++;
    }

    /**
     * An untouched bucket gets 0 for min, average and max.
     */
    private void finishRegionBucket() {
        if (isBucketEmpty) {
            addEmptyBucket();
        } else {
            // if not all bases in the data set were accessed within the bucket, the minimum should be 0 if larger than 0
            // and the maximum should be 0 if smaller than 0
            if (visited.cardinality() <= granularity.level) {
                if (bucketMin > 0) {
                    bucketMin = 0;
                }
                if (bucketMax < 0) {
                    bucketMax = 0;
                }
            }
            finishBucket();
        }
    }

    private DoubleStatsData createDoubleStatsData() {
        return new DoubleStatsData(n, granularity, minimums, averages, maximums);
    }
}
