/*
 * Turns a FrequencyDistribution of long keys into chart series. It either makes one point per key
 * in a range, or makes histogram bars that group keys into bins of a growing size when there are
 * more keys than allowed bars. A Valuator maps each key and its count to the plotted value;
 * ID_VALUATOR plots the count itself. The histogram paths end in createDataSeries, which returns
 * an AssociativeDataSeries with a text label per bar, or a HistogramDataSeries that also keeps
 * summary statistics of the whole distribution.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.NumericTools;

import java.util.Iterator;

public final class DataSeriesTools {
    private DataSeriesTools() {
    }

    /**
     * Called once per key in the one-point-per-key paths, and once per distribution entry when
     * keys are binned, with the results of a bin added together.
     */
    public static interface Valuator {
        /**
         * Given a pair of key and value, returns the desired value.
         */
        double valueOf(long key, long value);
    }

    public static DataSeries getDataSeriesFor(FrequencyDistribution distribution, String name, String xTitle, String yTitle) {
        return getDataSeriesFor(distribution, ID_VALUATOR, name, xTitle, yTitle);
    }

    /**
     * An empty distribution yields a zero-length series without reading its min and max.
     */
    public static DataSeries getDataSeriesFor(FrequencyDistribution distribution, Valuator valuator, String name, String xTitle, String yTitle) {
        if (distribution.getCummulativeCount() == 0)
            return new DataSeries(name, xTitle, yTitle, new double[]{}, new double[]{});
        else
            return getDataSeriesFor(distribution, distribution.getMin(), distribution.getMax(), valuator, name, xTitle, yTitle);
    }

    public static DataSeries getDataSeriesFor(FrequencyDistribution distribution, long min, long max, Valuator valuator, String name, String xTitle, String yTitle) {
        if (min > max) {
            throw new IllegalArgumentException("min must be <=max");
        }
        // Keys min through max inclusive each give one point at step 1, so min 3 and max 5 give
        // three values at x 3, 4 and 5. Keys absent from the distribution are still asked for
        // their count.
        long l = max - min + 1;
        double[] values = new double[(int) l];
        for (int i = 0; i < l; i++) {
            values[i] = valuator.valueOf(i + min, distribution.getCount(i + min));
        }
        return new DataSeries(name, xTitle, yTitle, min, 1, values);
    }

    public static final Valuator ID_VALUATOR = new Valuator() {
        @Override
        public double valueOf(long key, long value) {
            return value;
        }
    };

    public static DataSeries getSturgesHistogramDataSeriesFor(FrequencyDistribution distribution, String name, String xTitle, String yTitle) {
        Long max = distribution.getMax(), min = distribution.getMin();
        // A null min or max is rejected, and a single distinct key gives exactly one bar.
        if (max == null || min == null) {
            throw new RuntimeException("Method does not handle empty frequency distributions");
        }
        if (max.equals(min)) {
            return getHistogramDataSeriesFor(distribution, min, max, 1, ID_VALUATOR, name, xTitle, yTitle);
        }
        int k = (int) Math.floor(Math.log(distribution.getCummulativeCount()) / Math.log(2) + 1); // Sturges' number of bins
        double R = max - min; // range
        double w = R / k;       // This is never > R with k>=1; if k = 1, w == R
        double pow10halfw = NumericTools.pow10((int) Math.floor(Math.log(w) / NumericTools.LOG10));
        if (pow10halfw > R) {
            pow10halfw = pow10halfw / 10;
        }
        // min and max are widened outward to multiples of the step, and the number of steps
        // between them becomes the bar limit. With a step of 10, min 13 and max 87 give 10 and 90
        // and a limit of 8; the range overload then bins keys into five bars of 20, from 0 - 19 up
        // to 80 - 99.
        double lower = Math.floor(min / pow10halfw) * pow10halfw;
        double upper = Math.ceil(max / pow10halfw) * pow10halfw;
        return getHistogramDataSeriesFor(distribution, (long) lower, (long) upper, (int) ((upper - lower) / pow10halfw), ID_VALUATOR, name, xTitle, yTitle);
    }

    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, int maxBars, String name, String xTitle, String yTitle) {
        return getHistogramDataSeriesFor(distribution, maxBars, name, xTitle, yTitle, false);
    }

    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, int maxBars, Valuator valuator, String name, String xTitle, String yTitle) {
        return getHistogramDataSeriesFor(distribution, maxBars, valuator, name, xTitle, yTitle, false);
    }

    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, long min, long max, int maxBars, Valuator valuator, String name, String xTitle, String yTitle) {
        return getHistogramDataSeriesFor(distribution, min, max, maxBars, valuator, name, xTitle, yTitle, false);
    }

    /**
     * Empty distributions give an empty AssociativeDataSeries; otherwise the distribution's own
     * min and max set the range.
     */
    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, int maxBars, String name, String xTitle, String yTitle, boolean withStatistics) {
        if (distribution.getCummulativeCount() == 0) {
            return new AssociativeDataSeries(name, xTitle, yTitle, new double[]{}, new double[]{});
        } else {
            return getHistogramDataSeriesFor(distribution, distribution.getMin(), distribution.getMax(), maxBars, ID_VALUATOR, name, xTitle, yTitle, withStatistics);
        }
    }

    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, int maxBars, Valuator valuator, String name, String xTitle, String yTitle, boolean withStatistics) {
        if (distribution.getCummulativeCount() == 0) {
            return new AssociativeDataSeries(name, xTitle, yTitle, new double[]{}, new double[]{});
        } else {
            return getHistogramDataSeriesFor(distribution, distribution.getMin(), distribution.getMax(), maxBars, valuator, name, xTitle, yTitle, withStatistics);
        }
    }

    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, long min, long max, int maxBars, Valuator valuator, String name, String xTitle, String yTitle, boolean withStatistics) {
        long l = max - min + 1;
        // When the inclusive key count fits in maxBars, each key gets its own bar labelled with
        // the key, at x step 1.
        if ((l <= maxBars)) {
            double[] values = new double[(int) l];
            String[] labels = new String[(int) l];

            for (int i = 0; i < l; i++) {
                values[i] = valuator.valueOf(i + min, distribution.getCount(i + min));
                labels[i] = Integer.toString((int) min + i);
            }
            return createDataSeries(distribution, name, xTitle, yTitle, min, 1, labels, values, withStatistics);
        } else {
            // Need to reduce number of buckets.
            long binSize = 2;
            long offset = (min / binSize) * binSize;
            // Bin sizes run 2, 5, 10, 20, 50, 100 and so on until the span from offset to max fits
            // in maxBars bins. offset is min rounded down to a multiple of the bin size by integer
            // division, and it is recomputed after each change because a coarser bin can move it
            // and so widen the span. Keys 0 to 99 with maxBars 10 stop at size 10, giving bars 0 -
            // 9 up to 90 - 99.
            while (binSize * maxBars < max - offset + 1) {
                binSize = binSize / 2 * 5;
                offset = (min / binSize) * binSize;
                if ((max - offset + 1) <= binSize * maxBars) {
                    break;
                }
                binSize = binSize * 2;
                offset = (min / binSize) * binSize;
                if ((max - offset + 1) <= binSize * maxBars) {
                    break;
                }
                binSize = binSize * 2;
                offset = (min / binSize) * binSize;
            }
            // One bar per bin, from offset up to the bin that holds max; each label names the
            // inclusive key range of its bin.
            int size = (int) (1 + (max - offset) / binSize);
            String[] labels = new String[size];
            for (int i = 0; i < size; i++) {
                long start = offset + i * binSize;
                labels[i] = start + " - " + (start + binSize - 1);
            }
            double[] values = new double[size];
            // Only keys present in the distribution are visited here, unlike the one-bar-per-key
            // branch.
            for (Iterator it = distribution.iterator(); it.hasNext();) {
                FrequencyDistribution.Entry dp = (FrequencyDistribution.Entry) it.next();
                long x = dp.getElement();
                values[(int) ((x - offset) / binSize)] += valuator.valueOf(x, dp.getCount());
            }
            return createDataSeries(distribution, name, xTitle, yTitle, offset, binSize, labels, values, withStatistics);
        }
    }

    /**
     * With statistics, a HistogramDataSeries also records min, quartiles, median, max, mean and
     * standard deviation, all NaN for an empty distribution; min, quartiles and max are stored
     * through longValue().
     */
    private static DataSeries createDataSeries(FrequencyDistribution distribution, String name, String xTitle, String yTitle, long min, long binSize, String[] labels, double[] values, boolean withStatistics) {
        if (!withStatistics) {
            return new AssociativeDataSeries(name, xTitle, yTitle, min, binSize, values, labels, null);
        } else if (distribution.isEmpty()) {
            return new HistogramDataSeries(name, xTitle, yTitle, min, binSize, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, values, labels, null);
        } else {
            return new HistogramDataSeries(name, xTitle, yTitle, min, binSize, distribution.getMin().longValue(), distribution.getPercentile(0.25).longValue(), distribution.getMedian(), distribution.getPercentile(0.75).longValue(), distribution.getMax().longValue(), distribution.getAverage(), distribution.getStandardDeviation(), values, labels, null);
        }
    }

}
