package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;

import java.util.Set;

/**
 * Tools for dealing with calculation and creation of histograms from numeric data.
 */
public final class HistogramCalculatorTools {
    /**
     Not to be instantiated.
     */
    private HistogramCalculatorTools() {
    }

    /**
     * Create a histogram builder that will use the Sturgis rule for choosing the number
     * of break points and each bar is labelled by the lower value for the bar, so,
     *      [0, 1) -> 0.0, [1,2) -> 1.0 and so on.
     *      
     * @param min the minimum of the data
     * @param max the maximum of the data
     * @param length the number of data points
     * @return a new SturgesHistogramBuilder that can be filled one value at the time.
     */
    public static SturgesHistogramBuilder createSturgesHistogramBuilder(double min, double max, long length) {
        // The builder counts one value at a time, so the data need not be sorted or kept in
        // memory. min and max must still be known up front because they fix the break points, and
        // length sets the bar width through the Sturges rule.
        return new SturgesHistogramBuilder(min, max, length);
    }

    /**
     * Can be used to create a Sturges histogram one data value at the time.
     */
    public static class SturgesHistogramBuilder {
        double min;
        double max;
        long length;
        double[] breakPoints;
        /**
         * allCounts has one slot more than breakPoints. Index 0 counts values below the first
         * break point, the last index counts values above the last one, and index j+1 counts the
         * bar between breakPoints[j] and breakPoints[j+1].
         */
        int[] allCounts;

        private SturgesHistogramBuilder(double min, double max, long length) {
            this.min = min;
            this.max = max;
            this.length = length;
            init();
        }

        private void init() {
            final double range = max - min;
            // Sturges rule, k = floor(log2(n) + 1). For example, n = 100 gives log2 = 6.64, so k =
            // 7 bars.
            int sturgesK = (int) Math.floor(Math.log(length) / Math.log(2) + 1);
            double sturgesInc = range / sturgesK;
            // The width range / k is rounded down to a power of ten. For example, range 50 with k
            // = 7 gives 7.14, so fdn = 0 and inc = 1.
            int fdn = (int) Math.floor(Math.log(sturgesInc) / NumericTools.LOG10);
            double inc = NumericTools.pow10(fdn);
            // This keeps a single bar no wider than the whole data range.
            if (inc > range) {
                inc /= 10.0;
            }
            // Start and end snap outward to multiples of inc. For example, min 2.3, max 52.7 and
            // inc 1 give start 2 and end 53, which is 51 bars and 52 break points.
            double start = Math.floor(min / inc) * inc;
            double end = Math.ceil(max / inc) * inc;
            int numberBreakPoints = (int) ((end - start) / inc);
            breakPoints = new double[numberBreakPoints + 1];
            double val = start;
            for (int i = 0; i < breakPoints.length; i++) {
                breakPoints[i] = val;
                val += inc;
            }
            allCounts = new int[breakPoints.length + 1];
        }

        /**
         * Add a new value to the histogram under construction
         * @param value the value to put into the correct bar for counting.
         */
        public void addValue(double value) {
            // Bars are closed on the right. A value v with breakPoints[j] < v <= breakPoints[j +
            // 1] is counted in bar j.
            if (value < breakPoints[0]) {
                allCounts[0]++;
            } else if (value > breakPoints[breakPoints.length - 1]) {
                allCounts[allCounts.length - 1]++;
            } else {
                // This is a linear search over the bars for every value added.
                for (int j = 0; j < breakPoints.length - 1; j++) {
                    if (value > breakPoints[j] && value <= breakPoints[j + 1]) {
                        allCounts[j + 1]++;
                        return;
                    }
                }
            }
        }

        /**
         * Get the final simple histogram
         * @return the data for the simple histogram
         */
        public SingleHistogramPointsHolder done() {
            int numberTooLow = allCounts[0];
            // Drops the two outer slots of allCounts, so counts[i] is the bar between
            // breakPoints[i] and breakPoints[i + 1].
            int[] counts = new int[breakPoints.length - 1];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = allCounts[i + 1];
            }
            int numberTooHigh = allCounts[allCounts.length - 1];
            return new SingleHistogramPointsHolder(
                breakPoints,
                counts,
                numberTooLow,
                numberTooHigh);
        }
    }

    /**
     * Get a simple histogram using the Sturges rule to decide on the number of break points
     * @param data the data to make a histogram for. must be sorted and at least of length 1
     * @return a plot holder filled with histogram data points.
     * @throws IllegalArgumentException declared for callers; not thrown directly here
     */
    public static SingleHistogramPointsHolder createSturgesHistogram(double[] data)
        throws IllegalArgumentException {
        // The data must be sorted ascending, because min and max are read from the two ends. An
        // empty array throws ArrayIndexOutOfBoundsException here.
        double min = data[0];
        double max = data[data.length - 1];
        // When all values are equal the range is zero and the width rule cannot be used. Instead a
        // single bar of width 1 centred on the value holds every data point.
        if (min == max) {
            // Special case, where a singleton value such as 0 is present in
            // the data. Don't bother with fancy stuff, just put in two sensible
            // break points of left value and Right value - 0.5 and value + 0.5
            return new SingleHistogramPointsHolder(
                new double[]{min - 0.5, min + 0.5},
                new int[]{data.length},
                0,
                0);
        }
        final double range = max - min;
        int sturgesK = (int) Math.floor(Math.log(data.length) / Math.log(2) + 1);
        double sturgesInc = range / sturgesK;
        int fdn = (int) Math.floor(Math.log(sturgesInc) / NumericTools.LOG10);
        double inc = NumericTools.pow10(fdn);
        if (inc > range) {
            inc /= 10.0;
        }
        double start = Math.floor(min / inc) * inc;
        double end = Math.ceil(max / inc) * inc;
        int numberBreakPoints = (int) ((end - start) / inc);
        double[] breakPoints = new double[numberBreakPoints + 1];
        double val = start;
        for (int i = 0; i < breakPoints.length; i++) {
            breakPoints[i] = val;
            val += inc;
        }
        // calculateCounts depends on the same sorted order.
        int[] allCounts = calculateCounts(breakPoints, data);
        int numberTooLow = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int numberTooHigh = allCounts[allCounts.length - 1];
        return new SingleHistogramPointsHolder(
            breakPoints,
            counts,
            numberTooLow,
            numberTooHigh);
    }


    /**
     * Get a simple histogram using the Sturges rule to decide on the number of break points
     * @param fd the frequency distribution representing a set of sorted data.
     * @return a plot holder filled with histogram data points.
     * @throws IllegalArgumentException declared for callers; not thrown directly here
     */
    public static SingleHistogramPointsHolder createSturgesHistogram(FrequencyDistribution fd)
        throws IllegalArgumentException {
        // Minimum and maximum are truncated to whole numbers by longValue before use.
        double min = fd.getMin().longValue();
        double max = fd.getMax().longValue();
        if (min == max) {
            // Special case, where a singleton value such as 0 is present in
            // the data. Don't bother with fancy stuff, just put in two sensible
            // break points of left value and Right value - 0.5 and value + 0.5
            return new SingleHistogramPointsHolder(
                new double[]{min - 0.5, min + 0.5},
                new int[]{(int) fd.getCummulativeCount()},
                0,
                0);
        }
        final double range = max - min;
        // The total count of the distribution plays the role of n in the Sturges rule.
        int sturgesK = (int) Math.floor(Math.log(fd.getCummulativeCount()) / Math.log(2) + 1);
        double sturgesInc = range / sturgesK;
        int fdn = (int) Math.floor(Math.log(sturgesInc) / NumericTools.LOG10);
        double inc = NumericTools.pow10(fdn);
        if (inc > range) {
            inc /= 10.0;
        }
        double start = Math.floor(min / inc) * inc;
        double end = Math.ceil(max / inc) * inc;
        int numberBreakPoints = (int) ((end - start) / inc);
        double[] breakPoints = new double[numberBreakPoints + 1];
        double val = start;
        for (int i = 0; i < breakPoints.length; i++) {
            breakPoints[i] = val;
            val += inc;
        }
        int[] allCounts = calculateCounts(breakPoints, fd);
        int numberTooLow = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int numberTooHigh = allCounts[allCounts.length - 1];
        return new SingleHistogramPointsHolder(
            breakPoints,
            counts,
            numberTooLow,
            numberTooHigh);
    }

    /**
     * Create a histogram from the given sorted data and the break points
     * The interval from start to end is broken into subintervals of separation
     * width (with possible end point rounding correction).
     * All data values above end are put in top bar and all data values less than start
     * are put in bottom bar.
     * @param start start of interval
     * @param end end of interval
     * @param sep separation interval
     * @param data values for the histogram
     * @return the histogram data points
     * @throws IllegalArgumentException if the start and end values dont allow for a break point range
     */
    public static SingleHistogramPointsHolder createHistogramFromEquiDistBreakPoints(
        double start,
        double end,
        double sep,
        double[] data)
        throws IllegalArgumentException {
        // For example, start 0, end 10 and sep 3 give 3 bars with break points 0, 3, 6 and 9. End
        // itself is not a break point unless (end - start) is a whole multiple of sep.
        int numberBars = (int) Math.floor((end - start) / sep);
        double[] breakPoints = new double[numberBars + 1];
        double value = start;
        for (int i = 0; i < breakPoints.length; i++) {
            breakPoints[i] = value;
            value += sep;
        }
        // At least two break points, meaning one bar, are needed. This holds only when end - start
        // >= sep.
        if (breakPoints.length < 2) {
            throw new IllegalArgumentException(
                "Start, end and sep values result in less " +
                    "than two break points - there for no bars ... invalid");
        }
        int[] allCounts = new int[breakPoints.length + 1];

        // Values above the last break point, rather than above end, are counted as too high.
        allCounts = calculateCounts(breakPoints, data);

        int numberTooLow = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int numberTooHigh = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(
            breakPoints,
            counts,
            numberTooLow,
            numberTooHigh);
    }

    /**
     * Create a histogram from the given sorted data and the break points
     * The interval from start to end is broken into subintervals of separation
     * width (with possible end point rounding correction).
     * All data values above end are put in top bar and all data values less than start
     * are put in bottom bar.
     * @param start start of interval
     * @param end end of interval
     * @param sep separation interval
     * @param fd the frequency distribution representing a set of sorted data.
     * @return the histogram data points
     * @throws IllegalArgumentException if the start and end values dont allow for a break point range
     */
    public static SingleHistogramPointsHolder createHistogramFromEquiDistBreakPoints(
        double start,
        double end,
        double sep,
        FrequencyDistribution fd)
        throws IllegalArgumentException {
        // Same bar layout as the array version. For example, start 0, end 10 and sep 3 give break
        // points 0, 3, 6 and 9.
        int numberBars = (int) Math.floor((end - start) / sep);
        double[] breakPoints = new double[numberBars + 1];
        double value = start;
        for (int i = 0; i < breakPoints.length; i++) {
            breakPoints[i] = value;
            value += sep;
        }
        if (breakPoints.length < 2) {
            throw new IllegalArgumentException(
                "Start, end and sep values result in less " +
                    "than two break points - there for no bars ... invalid");
        }
        int[] allCounts = new int[breakPoints.length + 1];

        allCounts = calculateCounts(breakPoints, fd);

        int numberTooLow = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int numberTooHigh = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(
            breakPoints,
            counts,
            numberTooLow,
            numberTooHigh);
    }


    /**
     * Get a simple histogram using the requested number of bars (number of break point - 1).
     * Each bar is labelled by the lower value for the bar.
     * @param numberBars the number of bars you want
     * @param data the data to make a histogram for
     * @return a plot holder filled with histogram data points.
     * @throws IllegalArgumentException if numberBars is less than 1
     */
    public static SingleHistogramPointsHolder createHistogramFromNumberBars(int numberBars, double[] data)
        throws IllegalArgumentException {
        // The data must be sorted ascending, because min and max are taken from the two ends.
        final double min = data[0];
        final double max = data[data.length - 1];
        final double[] breakPoints = new double[numberBars + 1];
        // For example, min 0, max 10 and 4 bars give step 2.5 and break points 0, 2.5, 5, 7.5 and
        // 10. Repeated addition of step can leave the last break point slightly off max.
        final double step = (max - min) / numberBars;
        double currentbreak = min;
        for (int i = 0; i < breakPoints.length; i++) {
            breakPoints[i] = currentbreak;
            currentbreak += step;
        }
        if (breakPoints.length < 2) {
            throw new IllegalArgumentException(
                "Start, end and sep values result in fewer " +
                    "than two break points - therefore no bars ... invalid");
        }
        int[] allCounts = new int[breakPoints.length + 1];

        // calculateCounts puts values <= breakPoints[0] into the too-low slot, so data equal to
        // min is counted in numberTooLow rather than in the first bar.
        allCounts = calculateCounts(breakPoints, data);

        int numberTooLow = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int numberTooHigh = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(
            breakPoints,
            counts,
            numberTooLow,
            numberTooHigh);
    }

    /**
     * Get a simple histogram using the requested number of bars (number of break point - 1).
     * Each bar is labelled by the lower value for the bar.
     * @param numberBars the number of bars you want
     * @param fd the frequency distribution representing a set of sorted data.
     * @return a plot holder filled with histogram data points.
     * @throws IllegalArgumentException if numberBars is less than 1
     */
    public static SingleHistogramPointsHolder createHistogramFromNumberBars(int numberBars, FrequencyDistribution fd)
        throws IllegalArgumentException {
        // Minimum and maximum are truncated to whole numbers by longValue before the step is
        // computed.
        double min = fd.getMin().longValue();
        double max = fd.getMax().longValue();
        double[] breakPoints = new double[numberBars + 1];
        double step = (max - min) / numberBars;
        double currentbreak = min;
        for (int i = 0; i < breakPoints.length; i++) {
            breakPoints[i] = currentbreak;
            currentbreak += step;
        }
        if (breakPoints.length < 2) {
            throw new IllegalArgumentException(
                "Start, end and sep values result in fewer " +
                    "than two break points - therefore no bars ... invalid");
        }
        int[] allCounts = new int[breakPoints.length + 1];

        allCounts = calculateCounts(breakPoints, fd);

        int numberTooLow = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int numberTooHigh = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(
            breakPoints,
            counts,
            numberTooLow,
            numberTooHigh);
    }

    /**
     * Compute the counts for the given histogram data
     * @param breakPoints the histogram break points
     * @param data the data to create a histogram for
     * @return the number of values in each histogram bar
     */
    static int[] calculateCounts(final double[] breakPoints, final double[] data) {
        // Slot 0 holds values at or below the first break point, slot j+1 holds bar j, and the
        // last slot holds values above the last break point.
        final int[] allCounts = new int[breakPoints.length + 1];
        int i;
        // A value exactly equal to breakPoints[0] goes to the too-low slot, not the first bar.
        for (i = 0; i < data.length && data[i] <= breakPoints[0]; i++) {
            allCounts[0]++;
        }
        // A single forward pass works only because the data is sorted. Each bar takes values in
        // (breakPoints[j], breakPoints[j + 1]].
        for (int j = 0; i < data.length && j < breakPoints.length - 1; j++) {
            while (
                i < data.length
                    && (breakPoints[j] < data[i] && data[i] <= breakPoints[j + 1])
                ) {
                allCounts[j + 1]++;
                i++;
            }
        }
        // Counting stops at the first value that does not fit, so values after a break in the
        // sorted order are not counted at all.
        while (i < data.length && data[i] >= breakPoints[breakPoints.length - 1]) {
            allCounts[allCounts.length - 1]++;
            i++;
        }
        return allCounts;
    }

    /**
     * Compute the counts for the given histogram data
     * @param breakPoints the histogram break points
     * @param fd the histogram will be created from
     * @return the number of values in each histogram bar
     */
    static int[] calculateCounts(final double[] breakPoints, final FrequencyDistribution fd) {
        final int[] allCounts = new int[breakPoints.length + 1];
        for (int i = 0; i < allCounts.length; i++) {
            allCounts[i] = 0;
        }
        int cat = 0;
        // This relies on elementSet() iterating in ascending order, because cat only ever moves
        // forward.
        for (long element : (Set<Long>) (Set) fd.elementSet()) {
            if (cat < breakPoints.length) {
                if (element < breakPoints[cat]) {
                    allCounts[cat] += fd.getCount(element);
                } else {
                    cat++;
                    // Skips the bars whose upper break point lies below the element. cat can reach
                    // breakPoints.length, which is the too-high slot.
                    while (cat < breakPoints.length && breakPoints[cat] < element) {
                        cat++;
                    }
                    allCounts[cat] += fd.getCount(element);
                }
            } else {
                // Once past the last break point, every remaining element is added to the too-high
                // slot.
                allCounts[cat] += fd.getCount(element);
            }
        }
        return allCounts;
    }

    /**
     * Create a histogram of the given frequency distribution using default number of histogram bars (100)
     * @param fd the frequency distribution to plot as a histogram
     * @param title the for the histogram
     * @param xTitle label for x axis
     * @param yTitle label for y axis
     * @return the function plot representing the histogram
     */
    public static FunctionPlot createHistogram(FrequencyDistribution fd, String title, String xTitle, String yTitle) {
        FunctionPlot plot = new FunctionPlotImpl(title);
        // The plot is set up inside a no-undo block, so these setup steps are not recorded for
        // undo.
        plot.startNoUndoBlock();
        plot.setName(title);
        plot.setHistogram(true);
        // The histogram uses a fixed 100 bars.
        DataSeries data = DataSeriesTools.getHistogramDataSeriesFor(fd, 100, title, xTitle, yTitle);
        plot.addData(data);
        plot.endNoUndoBlock();
        return plot;
    }

    /**
     * Create a histogram showing the lower tail of the distribution. Take all values less than median + 3SD.
     * @param fd the frequency distribution to plot as a histogram
     * @param title the for the histogram
     * @param xTitle label for x axis
     * @param yTitle label for y axis
     * @return the function plot representing the histogram
     */
    public static FunctionPlot createLowerTailHistogram(
        FrequencyDistribution fd, String title, String xTitle, String yTitle
    ) {
        // The upper cut is rounded to a whole number. For example, median 10 and SD 2.4 give 17.2,
        // which becomes 17.
        FrequencyDistribution subfd =
            fd.getSubDistribution(
                fd.getMin(),
                Math.round(fd.getMedian() + 3 * fd.getStandardDeviation())
            );

        if (subfd.getCummulativeCount() > 0) {
            return createHistogram(
                subfd,
                title + " (values below median + 3SDs)",
                xTitle,
                yTitle);
        } else {
            // Callers must handle null, which is returned when no value lies in the lower tail.
            return null;

        }

    }

}
