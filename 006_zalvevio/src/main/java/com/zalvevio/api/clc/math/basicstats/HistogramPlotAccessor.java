package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

/**
 * This API allows access to the number of values in each bar and to the corresponding
 * break points of a histogram plot on that plot. A break point is the left value
 * of a value in a bar.
 *
 */
public interface HistogramPlotAccessor extends PlotAccessor {
    /**
     * Get the break points of the histogram. That is the left values for each bar. A left value
     * is the left end point of the interval [left, right).
     * Thus if <code>getBreakPoints()[i] == b</code>, then any dataPointsHolded in bar <code>i</code>
     * satisfies: <code>b &le; x < c</code> where <code>c</code> is the next break point
     * (which is <code>getBreakPoints()[i+1] </code>)
     * @return the break points of the histogram
     */
    double[] getBreakPoints();

    /**
     * Get the number of values in each bar of the histogram.
     * @return the bar counts of the histogram
     */
    int[] getBarCounts();
}
