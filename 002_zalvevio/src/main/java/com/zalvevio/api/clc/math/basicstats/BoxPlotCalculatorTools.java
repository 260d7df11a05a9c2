package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.algorithm.AlgoException;

import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;

public final class BoxPlotCalculatorTools {

    private BoxPlotCalculatorTools() {
    }

    /**
     * Makes the points for a single box plot.  Will remove infinite and NaN values but will take the shortcut, if none are found.
     * @param data the values to summarize
     * @return the box plot points
     * @throws AlgoException if the data contains only NaN or infinite values
     */
    public static SingleBoxPlotPointsHolder createBoxPlot(double[] data) throws AlgoException {

        // Invalid values are counted first, so the all-finite case needs only one clone and no
        // filtering pass.
        int numberInvalidData = 0;
        for (double v : data) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                ++numberInvalidData;
            }
        }

        double[] sortedData;
        if (numberInvalidData == 0) {
            // The clone keeps the sort below from reordering the caller's array.
            sortedData = data.clone();
        } else {
            sortedData = new double[data.length - numberInvalidData];
            int index = 0;
            for (double v : data) {
                if (Double.isNaN(v) || Double.isInfinite(v)) {
                    continue;
                }
                sortedData[index++] = v;
            }
        }
        Arrays.sort(sortedData);

        // An empty input also reaches this point and is rejected with the same exception.
        if (sortedData.length == 0) {
            throw new AlgoException("Box plot cannot be created; data contains only NaN or +/- Inf values");
        }

        int numberDataPointsPlusNonDistinct = sortedData.length;
        // For an even count this is the upper middle value, with no averaging. For 4 values it is
        // index 2.
        int medianIndex = sortedData.length / 2;
        double medianValue = sortedData[medianIndex];
        double meanValue = StatUtils.mean(sortedData);


        // Calculate quantiles
        double[] percentiles = new double[100];
        // Percentile i is sortedData[floor(i*n/100)]. With n=50, percentile 3 is index 1. Since i
        // is at most 99, the index stays below n. When n is under 100, values repeat.
        double sampleStep = ((double) sortedData.length) / 100;
        for (int i = 0; i < percentiles.length; ++i) {
            int sampleIndex = (int) Math.floor(sampleStep * i);
            percentiles[i] = sortedData[sampleIndex];
        }

        // Calculate minimum and maximum
        double minim = StatUtils.min(sortedData);
        double maxim = StatUtils.max(sortedData);

        return new SingleBoxPlotPointsHolder(numberDataPointsPlusNonDistinct, medianValue, meanValue, percentiles, minim, maxim);
    }

}
