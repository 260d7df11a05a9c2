/*
 * Turns a FrequencyDistribution into DataSeries for plotting, either with one y value per integer
 * element from min to max or as a histogram whose bucket width grows until the buckets fit a
 * maximum count. Most overloads fill in defaults: ID_VALUATOR for raw counts, the distribution's
 * own min and max, and storeSummaries false. The histogram overloads end in the full
 * getHistogramDataSeriesFor, which builds labels and y values and hands them to createDataSeries
 * to pick the series type. Valuator lets callers map each element and its count to the plotted y
 * value.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.NumericTools;

import java.util.Iterator;

public final class DataSeriesTools {

	private DataSeriesTools() {
	}

	public static DataSeries getDataSeriesFor(
		FrequencyDistribution fd,
		String name, String xTitle, String yTitle
	) {
		// Plots raw counts by using ID_VALUATOR.
		return getDataSeriesFor(fd, ID_VALUATOR, name, xTitle, yTitle);
	}

	public static DataSeries getDataSeriesFor(
		FrequencyDistribution fd,
		Valuator yValuator,
		String name, String xTitle, String yTitle
	) {
		// An empty distribution returns an empty series before fd.getMin and fd.getMax are
		// consulted.
		if (fd.getCummulativeCount() == 0) {
			return new DataSeries(name, xTitle, yTitle, new double[0], new double[0]);
		}
		return getDataSeriesFor(
			fd, fd.getMin(), fd.getMax(), yValuator,
			name, xTitle, yTitle
		);
	}

	public static DataSeries getDataSeriesFor(
		FrequencyDistribution fd,
		long min, long max, Valuator yValuator,
		String name, String xTitle, String yTitle
	) {
		if (min > max) {
			throw new IllegalArgumentException("min must be <=max");
		}
		// The range is inclusive, so min 3 and max 7 give 5 y values.
		final long length = (max- min)+1;
		final double[] yData = new double[(int)length];
		for (int i = 0; i < length; i++) {
			yData[i] = yValuator.valueOf(min + i, fd.getCount(min + i));
		}
		// The x values are not stored as an array; DataSeries derives them from offset min and
		// increment 1, so y value i belongs to element min + i.
		return new DataSeries(name, xTitle, yTitle, min, 1, yData);
	}

	/**
	 * Maps an element and its count in the distribution to the y value drawn for it.
	 */
	public static interface Valuator {

		public double valueOf(long element, long count);
	}

	public static final Valuator ID_VALUATOR = new Valuator() {

		@Override
		public double valueOf(long element, long count) {
			return count;
		}
	};

	/**
	 * Return histogram with sensible breakpoints
	 * where the break is choosen according to the Sturges method and optimized for a human readable break
	 */
	public static DataSeries getSturgesHistogramDataSeriesFor(
		FrequencyDistribution fd,
		String name, String xTitle, String yTitle
	) {
		// Both bounds are Long objects; a null bound sends control to the exception at the end.
		Long max = fd.getMax();
		Long min = fd.getMin();
		if (max != null && min != null) {
			// With one distinct value, the range min..max holds a single element.
			if (max.equals(min)) {
				return getHistogramDataSeriesFor(
					fd, min, max, 1, ID_VALUATOR,
					name, xTitle, yTitle
				);
			}
			double range = max - min;
			// Sturges' rule for the bucket count: k = floor(log2(N) + 1), so N = 100 observations
			// gives k = 7.
			int sturgesK = (int) Math.floor(Math.log(fd.getCummulativeCount()) / Math.log(2) + 1.0);
			double sturgesInc = range / sturgesK;
			// The Sturges width range / k is reduced to a round step built from pow10 and the
			// floored ratio of logarithms.
			int fdn = (int) Math.floor(Math.log(sturgesInc) / NumericTools.LOG10);
			double inc = NumericTools.pow10(fdn);
			// If the rounded step exceeds the whole range, it is cut by a factor of ten so that
			// the range spans more than one step.
			if (inc > range) {
				inc = inc / 10;
			}
			// Start and end are snapped outward to multiples of inc; min 3, max 93 and inc 10 give
			// start 0, end 100 and 10 break points.
			double start = Math.floor(min / inc) * inc;
			double end = Math.ceil(max / inc) * inc;
			int numberBreakPoints = (int) ((end - start) / inc);
			// The break-point count is only an upper bound on the buckets; for 0..100 with a bound
			// of 10, the widening loop below settles on a size of 20, giving 6 buckets.
			return getHistogramDataSeriesFor(
				fd, (long)start, (long)end, numberBreakPoints, ID_VALUATOR,
				name, xTitle, yTitle
			);
		}
		// Reached only when getMin or getMax is null.
		throw new RuntimeException("Method does not handle empty frequency distributions");
	}

	public static DataSeries getHistogramDataSeriesFor(
		FrequencyDistribution fd,
		int maxBucketCount,
		String name, String xTitle, String yTitle
	) {
		return getHistogramDataSeriesFor(
			fd, maxBucketCount,
			name, xTitle, yTitle,
			false
		);
	}

	public static DataSeries getHistogramDataSeriesFor(
		FrequencyDistribution fd,
		int maxBucketCount,
		Valuator yValuator,
		String name, String xTitle, String yTitle
	) {
		return getHistogramDataSeriesFor(fd, maxBucketCount, yValuator, name, xTitle, yTitle, false);
	}

	public static DataSeries getHistogramDataSeriesFor(
		FrequencyDistribution fd,
		long min, long max, int maxBucketCount, Valuator yValuator,
		String name, String xTitle, String yTitle
	) {
		return getHistogramDataSeriesFor(fd, min, max, maxBucketCount, yValuator, name, xTitle, yTitle, false);
	}

	public static DataSeries getHistogramDataSeriesFor(
		FrequencyDistribution fd,
		int maxBucketCount,
		String name, String xTitle, String yTitle, boolean storeSummaries
	) {
		if (fd.getCummulativeCount() == 0) {
			return new AssociativeDataSeries(name, xTitle, yTitle, new double[0], new double[0]);
		}
		return getHistogramDataSeriesFor(
			fd, fd.getMin(), fd.getMax(), maxBucketCount, ID_VALUATOR,
			name, xTitle, yTitle, storeSummaries
		);
	}

	public static DataSeries getHistogramDataSeriesFor(
		FrequencyDistribution fd,
		int maxBucketCount,
		Valuator yValuator,
		String name, String xTitle, String yTitle,
		boolean storeSummaries
	) {
		if (fd.getCummulativeCount() == 0) {
			return new AssociativeDataSeries(name, xTitle, yTitle, new double[0], new double[0]);
		}
		return getHistogramDataSeriesFor(
			fd, fd.getMin(), fd.getMax(), maxBucketCount, yValuator,
			name, xTitle, yTitle, storeSummaries
		);
	}

	public static DataSeries getHistogramDataSeriesFor(
		FrequencyDistribution fd,
		long min, long max, int maxBucketCount,
		Valuator yValuator,
		String name, String xTitle, String yTitle,
		boolean storeSummaries
	) {
		// Inclusive element count; it decides whether one bar per element fits within
		// maxBucketCount.
		final long length = (max - min) + 1;
		// Every element fits, so each bar is one integer and is labelled with that number.
		if (length <= maxBucketCount) {
			double[] yData = new double[(int) length];
			String[] xLabels = new String[(int) length];
			for (int i = 0; i < length; i++) {
				yData[i] = yValuator.valueOf(min + i, fd.getCount(min + i));
				xLabels[i] = Integer.toString((int) min + i);
			}
			return createDataSeries(fd, name, xTitle, yTitle, min, 1, xLabels, yData, storeSummaries);
		}
		// bucket sizes grow in steps of 2, 5, 10, 20, 50, 100, ...
		long bucketRangeSize = 2;
		// Aligns the first bucket to a multiple of the bucket size at or below a non-negative min.
		long firstBucketStart = (min / bucketRangeSize) * bucketRangeSize;
		// The buckets must cover every element from the aligned start up to max. Example: min 3,
		// max 250, bound 10: size 2 covers 20 < 249, then 5, 10 and 20 all fail, and 50 covers 500
		// ≥ 251, ending with 6 buckets.
		while (bucketRangeSize * maxBucketCount < ((max - firstBucketStart) + 1)) {
			// At the top of the loop the size is 2 times a power of ten, so halving is exact and 2
			// becomes 5, 20 becomes 50.
			bucketRangeSize /= 2;
			bucketRangeSize *= 5;
			firstBucketStart = (min / bucketRangeSize) * bucketRangeSize;
			if ((max - firstBucketStart) + 1 <= bucketRangeSize * maxBucketCount) {
				break;
			}
			bucketRangeSize *= 2;
			firstBucketStart = (min / bucketRangeSize) * bucketRangeSize;
			if ((max - firstBucketStart) + 1 <= bucketRangeSize * maxBucketCount) {
				break;
			}
			bucketRangeSize *= 2;
			firstBucketStart = (min / bucketRangeSize) * bucketRangeSize;
		}
		// The bucket index of max, plus one.
		int bucketCount = (int) (1 + ((max - firstBucketStart) / bucketRangeSize));
		String[] xLabels = new String[bucketCount];
		for (int i = 0; i < bucketCount; i++) {
			long start = firstBucketStart + i * bucketRangeSize;
			long end = start + bucketRangeSize - 1;
			// Labels are inclusive at both ends, for example "0 - 49" for size 50.
			xLabels[i] = start + " - " + end;
		}
		double[] yData = new double[bucketCount];
		// Only elements present in the distribution are visited, and each one's valued count is
		// added to the bucket at (n - start) / size; with start 0 and size 50, element 137 goes to
		// bucket 2.
		Iterator<FrequencyDistribution.Entry> it = fd.iterator();
		while (it.hasNext()) {
			FrequencyDistribution.Entry entry = it.next();
			long n = entry.getElement();
			yData[(int) ((n - firstBucketStart) / bucketRangeSize)] += yValuator.valueOf(n, entry.getCount());
		}
		// The x axis starts at the first bucket's start and steps by the bucket size.
		return createDataSeries(fd, name, xTitle, yTitle, firstBucketStart, bucketRangeSize, xLabels, yData, storeSummaries);
	}

	private static DataSeries createDataSeries(
		FrequencyDistribution fd,
		String name, String xTitle, String yTitle,
		long firstBucketStart, long bucketRangeSize,
		String[] xLabels, double[] yData, boolean storeSummaries
	) {
		// With storeSummaries, a HistogramDataSeries also carries min, quartiles, median, max,
		// mean and standard deviation. An empty distribution gets NaN for all of them. Otherwise a
		// plain AssociativeDataSeries with the labels is returned.
		if (storeSummaries) {
			if (!fd.isEmpty()) {
				// The quartiles, min and max are truncated to long; the median, average and
				// standard deviation are passed as returned.
				return new HistogramDataSeries(
					name, xTitle, yTitle,
					firstBucketStart, bucketRangeSize,
					fd.getMin().longValue(), fd.getPercentile(0.25).longValue(), fd.getMedian(),
					fd.getPercentile(0.75).longValue(), fd.getMax().longValue(),
					fd.getAverage(), fd.getStandardDeviation(),
					yData, xLabels,
					null
				);
			} else {
				return new HistogramDataSeries(
					name, xTitle, yTitle,
					firstBucketStart, bucketRangeSize,
					Double.NaN, Double.NaN, Double.NaN,
					Double.NaN, Double.NaN,
					Double.NaN, Double.NaN,
					yData, xLabels,
					null
				);
			}
		}
		return new AssociativeDataSeries(
			name, xTitle, yTitle,
			firstBucketStart, bucketRangeSize,
			yData, xLabels,
			null
		);
	}
}
