package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.util.MathArrayTools;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;

public final class PlotSummaryCalculatorTools {

    /**
     * Every other method in this class will ignore NaN and Infinite values.
     */
    private PlotSummaryCalculatorTools() {
    }

    /**
     * Create an array of all values in <code>data</code> not equal to Infinite or NaN.
     * @param data values that must not contain Infinite or NaN in the result
     */
    public static double[] getPrunedData(double[] data) {
        // The result is sorted ascending, and that is the form the percentile and median calls
        // below receive.
        return Arrays.stream(data)
                .filter(value -> !Double.isNaN(value) && Double.isFinite(value))
                .sorted()
                .toArray();
    }

    public static SingleBoxPlotPointsHolder createBoxPlot(double[] data) {
        double[] newData = getPrunedData(data);
        int length = newData.length;
        double median, mean, min, max;
        double[] percentiles;

        // Empty input still returns 100 percentiles, all NaN, so callers see the same array
        // length.
        if (length == 0) {
            percentiles = new double[100];
            Arrays.fill(percentiles, Double.NaN);
            return new SingleBoxPlotPointsHolder(0, Double.NaN, Double.NaN, percentiles, Double.NaN, Double.NaN);
        }

        // calculate percentiles for [0;100)
        percentiles = IntStream.range(0,100)
                .mapToDouble(i -> MathArrayTools.percentile(newData, i/100.0))
                .toArray();

        median = MathArrayTools.median(newData);
        mean = StatUtils.mean(newData);

        // The percentiles cover 0..99 only, so max supplies the top of the box plot.
        min = StatUtils.min(newData);
        max = StatUtils.max(newData);

        return new SingleBoxPlotPointsHolder(length, median, mean, percentiles, min, max);
    }
}
