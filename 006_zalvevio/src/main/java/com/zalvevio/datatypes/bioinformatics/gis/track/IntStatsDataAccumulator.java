/*
 * Turns a stream of exactly n ints into an IntStatsData by grouping them into consecutive buckets
 * of granularity.level values and recording each bucket's min, max and average. Values come one at
 * a time through accumulateValue or as runs of zeroes through accumulateZeroInterval. finish,
 * which must come after all n values, closes any short trailing bucket.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

public final class IntStatsDataAccumulator {
	private final int n;
	private final Granularity granularity;
	private final int bucketCount;
	private final int[] minimums;
	private final int[] maximums;
	private final double[] averages;
	private int count;
	private int bucket;
	private int indexInsideBucket;
	/**
	 * Sentinels that let the first value of a bucket set both min and max; finishBucket resets
	 * them.
	 */
	private int bucketMin = Integer.MAX_VALUE;
	private int bucketMax = Integer.MIN_VALUE;
	private long bucketSum = 0;

	public IntStatsDataAccumulator(int n, Granularity granularity) {
		this.n = n;
		this.granularity = granularity;

		bucketCount = granularity.getBucketCount(n);

		minimums = new int[bucketCount];
		averages = new double[bucketCount];
		maximums = new int[bucketCount];
	}

	public void accumulateValue(int value) {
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

		// A bucket closes as soon as it holds level values, so with level 4 the 4th, 8th and so on
		// values each close one.
		if (indexInsideBucket == granularity.level) {
			finishBucket();
		}
	}

	private void finishBucket() {
		minimums[bucket] = bucketMin;
		maximums[bucket] = bucketMax;
		// The divisor is the bucket's real size, so a short last bucket averages only its own
		// values; a final bucket holding just the value 3 gets 3.0.
		averages[bucket] = ((double) bucketSum) / indexInsideBucket;

		bucketMin = Integer.MAX_VALUE;
		bucketMax = Integer.MIN_VALUE;
		bucketSum = 0;
		indexInsideBucket = 0;
		bucket++;
	}

	public IntStatsData finish() {
		if (count != n) {
			throw new IllegalStateException("Value count not reached yet");
		}

		// Closes a short trailing bucket: with n = 10 and level 4, buckets 0 and 1 close inside
		// accumulateValue and bucket 2, holding 2 values, closes here.
		if (0 < n % granularity.level) {
			finishBucket();
		}

		return new IntStatsData(n, granularity, minimums, averages, maximums);
	}

	/**
	 * Adds intervalLength zeroes without one call per value once a bucket boundary is reached. For
	 * example, with level 4, an empty bucket and 10 zeroes, one zero is added, the other 3 in that
	 * bucket are only counted, and the bucket closes. One whole bucket is then skipped, and its
	 * slots keep Java's default 0 for min, max and average. The last 2 zeroes start the next
	 * bucket with min, max and sum 0 and index 2, so count rises by 10 in all.
	 */
	void accumulateZeroInterval(int intervalLength) {
		if (intervalLength <= 0) {
			return;
		}

		accumulateValue(0);
		intervalLength--;

		// If the zeroes reach the end of the current bucket, finish it and skip whole zero buckets
		int bucketSizeLeft = granularity.level - indexInsideBucket;
		if (bucketSizeLeft <= intervalLength) {
			indexInsideBucket = granularity.level;
			bucketMin = bucketMin == Integer.MAX_VALUE ? 0 : bucketMin;
			bucketMax = bucketMax == Integer.MIN_VALUE ? 0 : bucketMax;

			finishBucket();
			count += bucketSizeLeft;

			intervalLength -= bucketSizeLeft;

			int bucketsToSkip = intervalLength / granularity.level;
			bucket += bucketsToSkip;
			intervalLength -= bucketsToSkip * granularity.level;
			count += bucketsToSkip * granularity.level;
		}

		// Add the last bit of zero values
		if (intervalLength > 0) {
			accumulateValue(0);
			intervalLength--;
			indexInsideBucket += intervalLength;
			count += intervalLength;
		}
	}
}
