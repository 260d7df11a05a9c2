/*
 * Streams a known number of ints into buckets of granularity-level values and records each
 * bucket's minimum, mean and maximum. add folds each value into the running bucket and flushes the
 * bucket to the arrays once it is full. build flushes a final partial bucket and wraps the arrays
 * in IntStatsData. Exactly totalValues values must be added before build is called, and addZeros
 * lets long runs of zeros skip whole buckets.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class IntStatsAccumulator {

	private final int totalValues;
	private final Granularity granularity;
	private final int bucketCount;

	private final int[] bucketMins;
	private final int[] bucketMaxs;
	private final double[] bucketMeans;

	private int valuesAdded;
	private int bucketsFlushed;
	private int valuesInBucket;
	private int bucketMin;
	private int bucketMax;
	/**
	 * Kept as a long so summing a full bucket of large ints cannot overflow.
	 */
	private long bucketSum;


	public IntStatsAccumulator(int totalValues, Granularity granularity) {
		this.bucketMin = Integer.MAX_VALUE;
		this.bucketMax = Integer.MIN_VALUE;
		this.bucketSum = 0;
		this.totalValues = totalValues;
		this.granularity = granularity;
		this.bucketCount = granularity.getBucketCount(totalValues);
		this.bucketMins = new int[bucketCount];
		this.bucketMeans = new double[bucketCount];
		this.bucketMaxs = new int[bucketCount];
	}

	public void add(int i) {
		if (valuesAdded == totalValues)
			throw new IllegalStateException("Value count exceeded");
		if (i < bucketMin)
			bucketMin = i;
		if (bucketMax < i)
			bucketMax = i;
		bucketSum += i;
		valuesInBucket++;
		valuesAdded++;
		if (valuesInBucket == granularity.level)
			flushBucket();
	}

	private void flushBucket() {
		bucketMins[bucketsFlushed] = bucketMin;
		bucketMaxs[bucketsFlushed] = bucketMax;
		bucketMeans[bucketsFlushed] = bucketSum / (double)valuesInBucket;
		bucketMin = Integer.MAX_VALUE;
		bucketMax = Integer.MIN_VALUE;
		bucketSum = 0;
		valuesInBucket = 0;
		bucketsFlushed++;
	}

	public IntStatsData build() {
		if (valuesAdded != totalValues)
			throw new IllegalStateException("Value count not reached yet");
		// Only a partial last bucket can still be open here, e.g. 250 values at level 100 leave 50
		// unflushed, while 200 values leave none.
		if (0 < (totalValues % granularity.level)) {
			flushBucket();
		}
		return new IntStatsData(totalValues, granularity, bucketMins, bucketMeans, bucketMaxs);
	}

	/**
	 * Whole skipped buckets are never written, so their min, max and mean slots keep the array
	 * defaults of 0 and 0.0, which are the stats of an all-zero bucket. Example at level 100 with
	 * 30 values in the bucket and count 250: add(0) makes 31, the free 69 fill and flush that
	 * bucket, 1 bucket is skipped, then add(0) plus 79 counted zeros leave 80 in the new bucket.
	 */
	void addZeros(int count) { // Use bulk add for zeros to avoid iterating element-wise
		if (count <= 0) return; // no-op
		add(0); // Add a single zero through the regular path
		count--;
		// Fill up current bucket with more zeroes
		int free = granularity.level - valuesInBucket;
		if (free <= count) {
			// Have at least one new bucket to fill
			valuesInBucket = granularity.level;
			// If the add(0) above closed a bucket, the new one holds only sentinels, and the zeros
			// being counted into it make its min and max 0.
			bucketMin = (bucketMin == Integer.MAX_VALUE) ? 0 : bucketMin;
			bucketMax = (bucketMax == Integer.MIN_VALUE) ? 0 : bucketMax;
			flushBucket();
			valuesAdded += free;
			count -= free;
			int fullBuckets = (count) / granularity.level; // Bulk add multiple buckets
			bucketsFlushed += fullBuckets;
			count = count - (fullBuckets * granularity.level);
			valuesAdded += (fullBuckets * granularity.level);
		}
		// Add the remaining zeros to the current bucket
		if (count > 0) {
			add(0);
			count--;
			// The remaining zeros are counted without touching min, max or sum, because add(0)
			// already brought min to at most 0 and max to at least 0, and zeros add nothing to the
			// sum.
			valuesInBucket += count;
			valuesAdded += count;
		}
	}
}
