/*
 * Collapses a stream of exactly length double values into per-bucket minimum, mean and maximum
 * arrays, one bucket per granularity.level consecutive values. addValue throws
 * IllegalStateException on value number length + 1, and toStats throws it before all length values
 * have arrived.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class DoubleBucketAccumulator
{

  private final int length;
  private final Granularity granularity;
  private final int bucketCount;
  private final double[] bucketMins;
  private final double[] bucketMaxs;
  private final double[] bucketMeans;
  private int valuesAdded;
  private int bucketIndex;
  private int valuesInBucket;
  /**
   * Running min and max start at the infinities so the first value of each bucket replaces both.
   */
  private double bucketMin = Double.POSITIVE_INFINITY;
  private double bucketMax = Double.NEGATIVE_INFINITY;
  private double bucketSum = 0d;

  public DoubleBucketAccumulator (final int length, final Granularity granularity) {
    this.length = length;
    this.granularity = granularity;
    bucketCount = granularity.getBucketCount(length);

    bucketMins = new double[bucketCount];
    bucketMeans = new double[bucketCount];
    bucketMaxs = new double[bucketCount];
  }

  public void addValue (final double value)
  {
    if (valuesAdded == length) {
      throw new IllegalStateException("Value count exceeded");
    }
    if (value < bucketMin) {
      bucketMin = value;
    }
    if (bucketMax < value) {
      bucketMax = value;
    }
    bucketSum += value;
    ++valuesInBucket;
    ++valuesAdded;
    // A full bucket is written at once; a last partial bucket waits for toStats.
    if (valuesInBucket == granularity.level) {
      flushBucket();
    }
  }

  private void flushBucket ()
  {
    bucketMins[bucketIndex] = bucketMin;
    bucketMaxs[bucketIndex] = bucketMax;
    bucketMeans[bucketIndex] = bucketSum / valuesInBucket;
    bucketMin = Double.POSITIVE_INFINITY;
    bucketMax = Double.NEGATIVE_INFINITY;
    bucketSum = 0d;
    valuesInBucket = 0;
    ++bucketIndex;
  }

  public DoubleStatsData toStats ()
  {
    if (valuesAdded != length) {
      throw new IllegalStateException("Value count not reached yet");
    }
    // Example: length 25 and level 10 gives buckets of 10, 10 and 5 values, the last flushed here
    // with its sum divided by 5.
    if (0 < length % granularity.level) {
      flushBucket();
    }
    return new DoubleStatsData(length, granularity, bucketMins, bucketMeans, bucketMaxs);
  }
}
