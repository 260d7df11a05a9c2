/*
 * Reduces a stream of doubles into buckets of granularity.level values each, recording the
 * minimum, maximum and mean of every bucket. add updates the open bucket and closes it when it
 * fills. build closes a trailing partial bucket and wraps the three arrays in DoubleStatsData.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

/**
 * Makes a {@link DoubleStatsData} container for a given {@code expectedCount} and {@code granularity}. 
 * Values are added sequentially with {@link #add(double)}.
 * Add exactly {@code expectedCount} values and call {@link #build()} to get the result.
 */
public final class DoubleStatsBuilder {
	private final int expectedCount;
	private final Granularity granularity;
	private final int bucketCount;
	/**
	 * These arrays are indexed by bucket and filled in order as buckets close.
	 */
	private final double[] bucketMinimums;
	private final double[] bucketMaximums;
	private final double[] bucketMeans;

	private int addedCount;
	private int bucketIndex;
	private int bucketValueCount;
	
	/**
	 * This is the running state of the open bucket. The infinities let the first value become both
	 * its minimum and its maximum.
	 */
	private double bucketMin = Double.POSITIVE_INFINITY;
	private double bucketMax = Double.NEGATIVE_INFINITY;
	private double bucketSum = 0.0;
	
	public DoubleStatsBuilder(int expectedCount, Granularity granularity) {
		this.expectedCount = expectedCount;
		this.granularity = granularity;
		bucketCount = granularity.getBucketCount(expectedCount);
		bucketMinimums = new double[bucketCount];
		bucketMeans = new double[bucketCount];
		bucketMaximums = new double[bucketCount];
	}

	public void add(double v) {
		try {
			// The value is rejected before any state changes.
			if (addedCount==expectedCount) {
				throw new IllegalStateException("Value count exceeded");
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		try {
			if (v<bucketMin) {
				bucketMin = v;
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		try {
			if(bucketMax<v) {
				bucketMax = v;
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		try {
			bucketSum += v;
			bucketValueCount++;
			addedCount++;
			// With level 4, the 4th, 8th and later multiples close a bucket.
			if(bucketValueCount==granularity.level) {
				closeBucket();
			}
		} catch (IllegalStateException e) {
			throw e;
		}
	}
	private void closeBucket() {
		bucketMinimums[bucketIndex] = bucketMin;
		bucketMaximums[bucketIndex] = bucketMax;
		// bucketValueCount is never zero here, because add calls this at level values and build
		// calls it only when a remainder exists.
		bucketMeans[bucketIndex] = bucketSum/bucketValueCount;
		bucketMin = Double.POSITIVE_INFINITY;
		bucketMax = Double.NEGATIVE_INFINITY;
		bucketSum = 0.0;
		bucketValueCount = 0;
		bucketIndex++;
	}
	public DoubleStatsData build() {
		try {
			if (addedCount != expectedCount) {
				throw new IllegalStateException("Value count not reached yet");
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		try {
			// With 10 values at level 4, 10 % 4 = 2 values are still open, so this closes them as
			// a final bucket with the mean of those 2. With 8 values nothing is pending.
			if (0 < expectedCount % granularity.level) {
				closeBucket();
			}
		} catch (IllegalStateException e) {
			throw e;
		}
		return new DoubleStatsData(expectedCount, granularity, bucketMinimums, bucketMeans, bucketMaximums);
	}
}
