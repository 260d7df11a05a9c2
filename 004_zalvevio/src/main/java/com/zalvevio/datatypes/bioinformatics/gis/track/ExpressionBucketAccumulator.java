/*
 * Computes per-bucket minimum, mean and maximum over a chromosome from expression features in a
 * FeatureContainer. computeStats walks 1,000,000-position chunks while holding the container's
 * monitor and copies each chunk's features. For every bucket of the chunk it feeds each interval
 * of each feature with a non-NaN value into accumulate, then calls flushBucket. A bucket no
 * interval reaches gets zeros. Otherwise the covered value sum is divided by the bucket span, so
 * uncovered positions count as zero.
 */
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

public final class ExpressionBucketAccumulator
{

  private final int length;
  private final Granularity granularity;
  private final int bucketCount;
  private final double[] bucketMins;
  private final double[] bucketMaxs;
  private final double[] bucketMeans;
  /**
   * Offsets covered in the current bucket, cleared after each bucket; flushBucket counts them to
   * decide whether the bucket is fully covered.
   */
  private final BitSet coveredPositions;
  private int bucketIndex;
  /**
   * Divisor for the mean, set by each accumulate call of the bucket.
   */
  private int bucketSpan;
  private boolean bucketEmpty = true;
  private double bucketMin = Double.POSITIVE_INFINITY;
  private double bucketMax = Double.NEGATIVE_INFINITY;
  private double bucketSum = 0d;

  private ExpressionBucketAccumulator (final int length, final Granularity granularity) {
    this.length = length;
    this.granularity = granularity;
    bucketCount = granularity.getBucketCount(length);
    coveredPositions = new BitSet(granularity.level + 1);

    bucketMins = new double[bucketCount];
    bucketMeans = new double[bucketCount];
    bucketMaxs = new double[bucketCount];
  }

  public static DoubleStatsData computeStats (final int length, final Granularity granularity, final FeatureContainer container)
  {
    final ExpressionBucketAccumulator accu = new ExpressionBucketAccumulator(length, granularity);

    final int readChunkSize = 1_000_000;
    if (readChunkSize < granularity.level) {
      throw new IllegalArgumentException("Granularity level must be less than " + readChunkSize + " but was " + granularity.level);
    }
    // Buckets must tile each chunk exactly so none straddles a chunk boundary; with level 1000
    // each full chunk holds 1000 buckets.
    if (readChunkSize % granularity.level != 0) {
      throw new IllegalArgumentException("Unsupported granularity " + granularity.level + ". Granularity must divide into " + readChunkSize + " with no remainder.");
    }

    // Read chromosomes in chunks of readChunkSize positions
    for (int start = 0; start < length; start += readChunkSize) {
      final int chunkPartLength = Math.min(readChunkSize, length - start);
      synchronized (container) {
        final List<Feature> featuresInChunk = new ArrayList<Feature>();
        for (final Iterator<Feature> it = container.getIterator("Expression", start, start + chunkPartLength, 0); it.hasNext(); ) {
          featuresInChunk.add(it.next());
        }
        for (int bucket = 0; bucket < granularity.getBucketCount(chunkPartLength); ++bucket) {
          final int bucketStart = start + bucket * granularity.level;
          // Chunks are whole multiples of level, so only the chromosome's final bucket can be
          // shorter than level.
          final int bucketSpan = Math.min(granularity.level, length - bucketStart);
          for (final Feature feature : featuresInChunk) {
            final double value = ExpressionFeature.extractExpressionValue(feature);
            if (Double.isNaN(value)) {
              continue;
            }
            for (final Iterator<Interval> it = feature.getRegion().iterator(); it.hasNext(); ) {
              final Interval interval = it.next();
              accu.accumulate(bucketStart, bucketSpan, interval, value);
            }
          }
          accu.flushBucket();
        }
      }
    }
    return accu.toStats();
  }

  private void accumulate (final int bucketStartPos, final int bucketSpan, final Interval feature, final double value)
  {
    if (feature.getLastPos().getMax() <= bucketStartPos)
      return;
    if (feature.getFirstPos().getMin() >= bucketStartPos + bucketSpan)
      return;
    // Offsets are relative to the bucket: for a bucket at 1000 with span 100, interval 950..1030
    // gives start 0 and end 30, adding 30 × value to the sum.
    final int start = Math.max(bucketStartPos, feature.getFirstPos().getMin()) - bucketStartPos;
    final int end = Math.min(bucketStartPos + bucketSpan, feature.getLastPos().getMax()) - bucketStartPos;
    if (value < bucketMin) {
      bucketMin = value;
    }
    if (bucketMax < value) {
      bucketMax = value;
    }
    // Marks start through end inclusive, so an interval covering the whole bucket sets span + 1
    // bits.
    coveredPositions.set(start, end + 1);
    bucketSum += (end - start) * value;
    bucketEmpty = false;
    this.bucketSpan = Math.min(bucketSpan, granularity.level);
  }

  private void emptyBucket ()
  {
    bucketMins[bucketIndex] = 0d;
    bucketMaxs[bucketIndex] = 0d;
    bucketMeans[bucketIndex] = 0d;
    resetBucket();
  }

  private void finishBucket ()
  {
    bucketMins[bucketIndex] = bucketMin;
    bucketMaxs[bucketIndex] = bucketMax;
    // Example: value 2.0 covering 30 of 100 positions gives mean 60 / 100 = 0.6.
    bucketMeans[bucketIndex] = bucketSum / bucketSpan;
    resetBucket();
  }

  private void resetBucket ()
  {
    bucketMin = Double.POSITIVE_INFINITY;
    bucketMax = Double.NEGATIVE_INFINITY;
    bucketEmpty = true;
    coveredPositions.clear();
    bucketSum = 0d;
    bucketSpan = 0;
    // Every flush advances bucketIndex, so each bucket must be flushed exactly once, in order.
    ++bucketIndex;
  }

  private void flushBucket ()
  {
    if (bucketEmpty) {
      emptyBucket();
      return;
    }
    // Number of covered bits in bucket
    if (coveredPositions.cardinality() <= granularity.level) {
      // Coverage lower than granularity, include a zero value
      if (bucketMin > 0d) {
        bucketMin = 0d;
      }
      if (bucketMax < 0d) {
        bucketMax = 0d;
      }
    }
    finishBucket();
  }

  private DoubleStatsData toStats ()
  {
    return new DoubleStatsData(length, granularity, bucketMins, bucketMeans, bucketMaxs);
  }
}
