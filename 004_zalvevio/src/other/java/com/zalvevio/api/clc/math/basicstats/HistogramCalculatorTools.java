package com.zalvevio.api.clc.math.basicstats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;

/**
 * Static helpers that turn data into break points and per-bar counts. Every histogram keeps one
 * extra slot below the first break point (leftOut) and one above the last (rightOut), apart from
 * the bars.
 */
public final class HistogramCalculatorTools {

    /**
     * Makes no sense to have instances.
     */
    private HistogramCalculatorTools() {
    }

    /**
     * This is a holder class for creating histograms with a variant of the Sturges
     * algorithm for calculating number of bars and bar width.
     */
    public static class SturgesHistogramBuilder {
        double min;
        double max;
        long length;
        double[] breakPoints;
        int[] allCounts;

        private SturgesHistogramBuilder(double min, double max, long length) {
            this.min = min;
            this.max = max;
            this.length = length;
            init();
        }

        private void init() {
            double range = max - min;
            // Sturges bar count, floor(log2(length) + 1). For example, 100 values give floor(6.64
            // + 1) = 7 bars.
            int k = (int) Math.floor( Math.log(length) / Math.log(2.0) + 1);
            double h = range / k;
            // The ideal width h is rounded down to 10 to the floor of log10(h). For example, range
            // 37 over 7 bars gives h = 5.29, so the increment is 1.
            double magnitude = Math.floor(Math.log(h) / NumericTools.LOG10);
            double increment = NumericTools.pow10((int)magnitude);

            // Keeps the step no larger than the whole range.
            if (increment > range) {
                increment /= 10.0;
            }

            // Snaps the first break point down, and the last one up, to multiples of increment.
            // For example, min 2.3, max 39.4 and increment 1 give points 2..40: 39 points and 38
            // bars.
            double curr = Math.floor(min / increment) * increment;
            int maxIndex = (int) ((Math.ceil(max / increment) * increment - curr) / increment);

            breakPoints = new double[maxIndex + 1];
            for (int k1 = 0; k1 < breakPoints.length; k1++) {
                breakPoints[k1] = curr;
                // The points come from repeated addition, so they are multiples of increment only
                // up to rounding.
                curr += increment;
            }

            // Slot 0 counts values below the first point, and the last slot counts values above
            // the last point. The slots in between are the bars.
            allCounts = new int[breakPoints.length + 1];
        }

        /**
         * Add another value to be histogrammed
         */
        public void addValue(double v) {
            // Bars here are open on the left and closed on the right: bar k+1 holds breakPoints[k]
            // < v <= breakPoints[k+1].
            if (v < breakPoints[0]) {
                allCounts[0]++;
            } else if (v > breakPoints[breakPoints.length-1]) {
                allCounts[allCounts.length-1]++;
            } else {
                for (int k = 0; k < breakPoints.length-1; k++) {
                    if (v > breakPoints[k] && v <= breakPoints[k+1]) {
                        allCounts[k+1]++;
                        return;
                    }
                }
            }
        }

        /**
         * Splits the outer slots off as leftOut and rightOut. The bar counts have
         * breakPoints.length - 1 entries.
         */
        public SingleHistogramPointsHolder done() {
            int leftOut = allCounts[0];
            int[] counts = new int[breakPoints.length-1];
            for (int k = 0; k < counts.length; k++) {
                counts[k] = allCounts[k+1];
            }
            int rightOut = allCounts[allCounts.length-1];

            return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
        }
    }

    /**
     * Create a SturgesHistogramBuilder. This holds your data in counts of a number of appropriately
     * sized bins. After adding all your data simply call done to get a data holder.
     * @param min the minimum value of your data
     * @param max the maximum value of your data
     * @param length the number of values
     */
    public static SturgesHistogramBuilder createSturgesHistogramBuilder(double min, double max, long length) {
        // Break points are fixed here from min, max and length. Values added later outside them
        // only reach the outer slots.
        return new SturgesHistogramBuilder(min, max, length);
    }

    /**
     * This is a simple histogram binning algorithm. Don't call this method if maximum or minimum values cannot be
     * extracted from the data.
     *
     * @param data        the data to find min and max in and to count values in.
     */
    public static SingleHistogramPointsHolder createSturgesHistogram(double[] data) throws IllegalArgumentException {

        // first find the range of values (first and last element of the data)
        double min = data[0];
        // Data must be sorted ascending. The first and last elements are taken as min and max, and
        // calculateCounts scans in that order. An empty array fails here.
        double max = data[data.length - 1];

        // When all values are equal, the result is one bar of width 1 centred on the value that
        // holds every item.
        if (min == max) {
            return new SingleHistogramPointsHolder(new double[]{min - 0.5, min + 0.5}, new int[]{data.length}, 0, 0);
        }

        double range = max - min;
        // Calculate number of bars using the Sturges method
        int numberOfBars = (int) Math.floor(Math.log(data.length) / Math.log(2.0) + 1);
        double h = range / numberOfBars;

        double magnitude = Math.floor(Math.log(h) / NumericTools.LOG10);
        double increment = NumericTools.pow10((int) magnitude);

        if (increment > range) {
            increment /= 10.0;
        }

        double curr = Math.floor(min / increment) * increment;
        int maxIndex = (int) ((Math.ceil(max / increment) * increment - curr) / increment);

        double[] breakPoints = new double[maxIndex + 1];
        for (int k = 0; k < breakPoints.length; k++) {
            breakPoints[k] = curr;
            curr += increment;
        }

        // Counting is a single forward pass and relies on the sorted order.
        int[] allCounts = calculateCounts(breakPoints, data);

        int leftOut = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = allCounts[i + 1];
        }
        int rightOut = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
    }

    public static SingleHistogramPointsHolder createSturgesHistogram(FrequencyDistribution data) throws IllegalArgumentException {

        // first find the range of values
        double min = data.getMin().longValue();
        // min and max are truncated to whole numbers by longValue. The bar count uses the
        // cumulative count rather than the number of distinct values.
        double max = data.getMax().longValue();

        if (min == max) {
            return new SingleHistogramPointsHolder(new double[]{min - 0.5, min + 0.5}, new int[]{(int) data.getCummulativeCount()}, 0, 0);
        }

        double range = max - min;
        // Calculate number of bars using the Sturges method
        int numberOfBars = (int) Math.floor(Math.log(data.getCummulativeCount()) / Math.log(2) + 1);
        double h = range / numberOfBars;

        double magnitude = Math.floor(Math.log(h) / NumericTools.LOG10);
        double increment = NumericTools.pow10((int) magnitude);

        if (increment > range) {
            increment /= 10.0;
        }

        double curr = Math.floor(min / increment) * increment;
        int maxIndex = (int) ((Math.ceil(max / increment) * increment - curr) / increment);

        double[] breakPoints = new double[maxIndex + 1];
        for (int k = 0; k < breakPoints.length; k++) {
            breakPoints[k] = curr;
            curr += increment;
        }

        // This overload bins with the left edge closed, as described at calculateCounts(double[],
        // FrequencyDistribution).
        int[] allCounts = calculateCounts(breakPoints, data);

        int leftOut = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int k = 0; k < counts.length; k++) {
            counts[k] = allCounts[k + 1];
        }
        int rightOut = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
    }

    /**
     * Creates a histogram from a given set of values. Note that the given from, to and sep values creates the bin
     * boundaries.
     */
    public static SingleHistogramPointsHolder createHistogramFromEquiDistBreakPoints(double from, double to, double sep, double[] data) throws IllegalArgumentException {
        // One point per whole step from "from". For example, from 0, to 10, sep 2.5 gives 5 points
        // and 4 bars. With to 9 there are 4 points, ending at 7.5, and values above that go to
        // rightOut.
        int length = (int) Math.floor((to - from) / sep) + 1;

        double[] breakPoints = new double[length];
        double currentPoint = from;
        for (int k = 0; k < breakPoints.length; k++) {
            breakPoints[k] = currentPoint;
            currentPoint += sep;
        }

        // Fewer than two points means zero bars.
        if (breakPoints.length < 2) {
            throw new IllegalArgumentException("Start, end and sep values result in less than two break points - there for no bars ... invalid");
        }

        int[] allCounts = new int[breakPoints.length + 1];
        allCounts = calculateCounts(breakPoints, data);
        int leftOut = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int k = 0; k < counts.length; k++) {
            counts[k] = allCounts[k + 1];
        }
        int rightOut = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
    }

    /**
     * Creates a histogram from a given set of values. Note that the given from, to and sep values creates the bin
     * boundaries.
     */
    public static SingleHistogramPointsHolder createHistogramFromEquiDistBreakPoints(double from, double to, double sep, FrequencyDistribution data) throws IllegalArgumentException {
        // Same layout as the double[] overload. Only the counting differs.
        int length = (int) Math.floor((to - from) / sep) + 1;

        double[] breakPoints = new double[length];
        double currentPoint = from;
        for (int k = 0; k < breakPoints.length; k++) {
            breakPoints[k] = currentPoint;
            currentPoint += sep;
        }

        if (breakPoints.length < 2) {
            throw new IllegalArgumentException("Start, end and sep values result in less than two break points - there for no bars ... invalid");
        }

        int[] allCounts = new int[breakPoints.length + 1];
        allCounts = calculateCounts(breakPoints, data);
        int leftOut = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int k = 0; k < counts.length; k++) {
            counts[k] = allCounts[k + 1];
        }
        int rightOut = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
    }

    /** Create a histogram with <code>numberOfBars</code> number of bars */
    public static SingleHistogramPointsHolder createHistogramFromNumberBars(int numberOfBars, double[] data) throws IllegalArgumentException {

        // first find the range of values (first and last element of the data)
        double first = data[0];
        // Data must be sorted. Equal-width bars span first to last. For example, 0..10 with 4 bars
        // gives sep 2.5 and points 0, 2.5, 5, 7.5, 10. A numberOfBars of 0 gives one point and the
        // exception below.
        double last = data[data.length - 1];

        double[] breakPoints = new double[numberOfBars + 1];
        double sep = (last - first) / (double) numberOfBars;
        double currentPoint = first;
        for (int k = 0; k < breakPoints.length; k++) {
            breakPoints[k] = currentPoint;
            currentPoint += sep;
        }

        if (breakPoints.length < 2) {
            throw new IllegalArgumentException("Start, end and sep values result in fewer than two break points - therefore no bars ... invalid");
        }

        int[] allCounts = new int[breakPoints.length + 1];
        allCounts = calculateCounts(breakPoints, data);
        int leftOut = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int k = 0; k < counts.length; k++) {
            counts[k] = allCounts[k + 1];
        }
        int rightOut = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
    }

    /** Create a histogram with <code>numberOfBars</code> number of bars */
    public static SingleHistogramPointsHolder createHistogramFromNumberBars(int numberOfBars, FrequencyDistribution data) throws IllegalArgumentException {

        // first find the range of values
        double first = data.getMin().longValue();
        // The bounds are truncated to whole numbers by longValue.
        double last = data.getMax().longValue();

        double[] breakPoints = new double[numberOfBars + 1];
        double sep = (last - first) / (double) numberOfBars;
        double currentPoint = first;
        for (int k = 0; k < breakPoints.length; k++) {
            breakPoints[k] = currentPoint;
            currentPoint += sep;
        }

        if (breakPoints.length < 2) {
            throw new IllegalArgumentException("Start, end and sep values result in fewer than two break points - therefore no bars ... invalid");
        }

        int[] allCounts = new int[breakPoints.length + 1];
        allCounts = calculateCounts(breakPoints, data);
        int leftOut = allCounts[0];
        int[] counts = new int[breakPoints.length - 1];
        for (int k = 0; k < counts.length; k++) {
            counts[k] = allCounts[k + 1];
        }
        int rightOut = allCounts[allCounts.length - 1];

        return new SingleHistogramPointsHolder(breakPoints, counts, leftOut, rightOut);
    }

    /**
     * Puts the data into the bins and calculates counts. len(counts) = len(breakPoints) + 1
     */
    static int[] calculateCounts(double[] breakPoints, double[] data) {
        // NOTE: len(counts) = len(breakPoints) + 1
        int[] allCounts = new int[breakPoints.length + 1];
        // Data must be sorted ascending, because one index moves forward only. Values <=
        // breakPoints[0] go to slot 0.
        int dindex = 0;
        // pre-1st_bar
        while (dindex < data.length && data[dindex] <= breakPoints[0]) {
            allCounts[0]++;
            dindex++;
        }
        // main loop
        int cindex = 0;
        // Bar cindex+1 holds breakPoints[cindex] < v <= breakPoints[cindex+1]. cindex moves on
        // once the next value lies past that bar.
        while (dindex < data.length && cindex < breakPoints.length - 1) {
            // count all data in cindex'th bar
            while (dindex < data.length && breakPoints[cindex] < data[dindex] && data[dindex] <= breakPoints[cindex + 1]) {
                allCounts[cindex + 1]++;
                dindex++;
            }
            cindex++;
        }
        // post_last_bar
        while (dindex < data.length && data[dindex] >= breakPoints[breakPoints.length - 1]) {
            allCounts[allCounts.length - 1]++;
            dindex++;
        }
        return allCounts;
    }

    /**
     * Puts the data into the bins and calculates counts. len(counts) = len(breakPoints) + 1
     */
    static int[] calculateCounts(final double[] breakPoints, FrequencyDistribution data) {
        int[] allCounts = new int[breakPoints.length + 1];
        for (int k = 0; k < allCounts.length; k++) {
            allCounts[k] = 0;
        }

        // run through the data putting it into the appropriate bins
        int i = 0;
        // The single moving index i assumes items arrive in ascending order. Each item adds its
        // count, not 1.
        for (long item : data.elementSet()) {
            if (i < breakPoints.length) {
                // An item below breakPoints[i] goes to slot i. Otherwise i moves past every point
                // strictly below the item. So here a value equal to a break point falls in the bar
                // above it.
                if (item < breakPoints[i]) {
                    // the value lies below the current break point, so it goes into slot i
                    allCounts[i] += data.getCount(item);
                    continue;
                }
                // otherwise advance past all break points lying below the value
                i++;
            }
            while ((i < breakPoints.length) && breakPoints[i] < item) {
                i++;
            }
            // i can reach breakPoints.length, which is the overflow slot.
            allCounts[i] += data.getCount(item);
        }


        return allCounts;
    }

    /**
     * Creates a {@link com.zalvevio.api.clc.datatypes.graph.FunctionPlot} from a FrequencyDistribution.
     *
     * @param data The FrequencyDistribution
     * @param name A name for the plot and its {@link com.zalvevio.api.clc.datatypes.graph.DataSeries}es.
     * @param xLabel A label for the x-axis
     * @param yLabel A label for the y-axis
     */
    public static FunctionPlot createHistogram(FrequencyDistribution data, String name, String xLabel, String yLabel) {
        FunctionPlot functionPlot = new FunctionPlotImpl(name);
        // Name, histogram mode and data are all set between the no-undo block calls.
        functionPlot.startNoUndoBlock();
        functionPlot.setName(name);
        functionPlot.setHistogram(true);
        functionPlot.addData(DataSeriesTools.getHistogramDataSeriesFor(data, 100, name, xLabel, yLabel));
        functionPlot.endNoUndoBlock();
        return functionPlot;
    }

    /**
     * Creates a FunctionPlot of the values below the median plus three standard deviations, or null if there
     * are no such values.
     */
    public static FunctionPlot createLowerTailHistogram(FrequencyDistribution data, String name, String xLabel, String yLabel) {
        // The upper bound is median + 3 SD rounded to the nearest long. For example, median 20 and
        // SD 4 give 32.
        FrequencyDistribution subDist = data.getSubDistribution(data.getMin(), Math.round(data.getMedian() + (3.0 * data.getStandardDeviation())));
        if (subDist.getCummulativeCount() > 0) {
            return createHistogram(subDist, name + " (values below median + 3SDs)", xLabel, yLabel);
        } else {
            // Callers must handle null when nothing lies in that range.
            return null;
        }
    }
}
