package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.MathArrayTools;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

/** Provides static methods for computing various summary statistics for the purpose of data visualization in a highchart.
 */
public final class PlotSummaryCalculatorTools {
	
	private PlotSummaryCalculatorTools() {
		// Cannot be instantiated
	}

	/** Input data to be summarized in a boxplot. NaN values and infinities will be removed from the data.*/
	public static SingleBoxPlotPointsHolder createBoxPlot(final double[] data) {
		//filter out any NaNs or infinities
		double[] dataWithoutNonFinites = getPrunedData(data);
		
		//compute statistics
		final int numberNonNaNvalues = dataWithoutNonFinites.length;
		// All statistics use the pruned array, which is sorted ascending as percentiles requires.
		// On empty input each returns NaN.
		final double median = median(dataWithoutNonFinites);
		final double mean = mean(dataWithoutNonFinites);
		double[] percentiles = percentiles(dataWithoutNonFinites);
		final double minimum = minimum(dataWithoutNonFinites);
		final double maximum = maximum(dataWithoutNonFinites);
		
		//return the box plot statistics
		return new SingleBoxPlotPointsHolder(numberNonNaNvalues, median, mean, percentiles, minimum, maximum);
	}
	
	/**
	 * Create an array containing the 0th to 99th percentiles of the input values, which are presumed to be sorted
	 * in ascending order. Returns an array of 100 NaN values for an empty input.
	 *
	 * @param values an array of non-NaN values in ascending order
	 * @return an array of percentiles
	 */
	public static double[] percentiles(final double[] values) {
		// Empty input still yields 100 entries, so callers always get the same length.
		if (values.length == 0) {
			final double[] percentiles = new double[100];
			Arrays.fill(percentiles, Double.NaN);
			return percentiles;
		}
		// Levels 0.00 to 0.99 are produced. The top end is reported separately as the maximum.
		return IntStream.range(0, 100).mapToDouble(i -> MathArrayTools.percentile(values, i / 100d)).toArray();
	}
	
	
	/**
	 * Calculate median of an array. Returns Double.NaN for an empty array.
	 */
	public static double median(final double[] values) {
		if (values.length == 0) {
			return Double.NaN;
		}
		return MathArrayTools.median(values);
	}

	/**
	 * Calculate the mean of an array. Returns Double.NaN for an empty array.
	 */
	public static double mean(final double[] values) {
		if (values.length == 0) {
			return Double.NaN;
		}
		return StatUtils.mean(values);
	}
	
	/**
	 * Retrieves the minimum value of an array. Returns Double.NaN for an empty array.
	 */
	public static double minimum(final double[] values) {
		if (values.length == 0) {
			return Double.NaN;
		}
		return StatUtils.min(values);
	}
	
	/**
	 * Retrieves the maximum value of an array. Returns Double.NaN for an empty array.
	 */
	public static double maximum(final double[] values) { 
		if (values.length == 0) {
			return Double.NaN;
		}
		return StatUtils.max(values);	
		}
	
	/**
	 * Removes NaN values and infinities from the input data and returns the rest sorted in ascending order.
	 */
	public static double[] getPrunedData(final double[] data) {
		// The ascending sort here is what percentiles relies on. Infinities are dropped along with
		// NaNs.
		return Arrays.stream(data).filter(d -> !Double.isNaN(d) && Double.isFinite(d)).sorted().toArray();
	}
}
