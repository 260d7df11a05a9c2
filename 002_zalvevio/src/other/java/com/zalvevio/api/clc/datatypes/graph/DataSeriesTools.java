package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.math.basicstats.FrequencyDistribution;

/**
 * Contains utility functionality for {@link DataSeries} and subclasses.
 */
public final class DataSeriesTools {

    /**
     * A hook to change the value of a data point based upon the index and
     * count of the data point in the frequency distribution.
     * @see DataSeriesTools#getDataSeriesFor(com.zalvevio.api.clc.math.basicstats.FrequencyDistribution, com.zalvevio.api.clc.datatypes.graph.DataSeriesTools.Valuator, String, String, String)
     * @see DataSeriesTools#getHistogramDataSeriesFor(com.zalvevio.api.clc.math.basicstats.FrequencyDistribution, int, com.zalvevio.api.clc.datatypes.graph.DataSeriesTools.Valuator, String, String, String)
     */
    public interface Valuator {
        /**
         * Calculate the value of the data point in the particular distribution
         * @param index - the index of interest, e.g. an offset of an entry in a distribution
         * @param count - the count at the index
         * @return the calculated value
         */
        double valueOf(long index, long count);
    }

    private DataSeriesTools() {
    }

    /**
     * Returns an instance of {@link DataSeries} that contains data corresponding
     * to the given {@code distribution}.
     *
     * @param distribution The distribution for which to generate
     * {@code Dataseries}.
     * @param title A title for the data series.
     * @param xAxisTitle A title for the x axis.
     * @param yAxisTitle A title for the y axis.
     * @return An instance of {@code DataSeries} containing the data in
     * {@code distribution}.
     */
    public static DataSeries getDataSeriesFor(FrequencyDistribution distribution,
            final String title, final String xAxisTitle, final String yAxisTitle) {

        return getDataSeriesFor(distribution, ID_VALUATOR, title, xAxisTitle, yAxisTitle);
    }

    public static final Valuator ID_VALUATOR = new Valuator() {
        public double valueOf(long index, long count) {
            return count;
        }
    };

    /**
     * Returns an instance of {@link DataSeries} that contains data corresponding
     * to the given {@code distribution}.
     * @param distribution The distribution for which to generate
     * {@code Dataseries}.
     * @param valuator The functionality to extract effective values.
     * See {@link Valuator#valueOf(long, long)} for details.
     * @param title A title for the data series.
     * @param xAxisTitle A title for the x axis.
     * @param yAxisTitle A title for the y axis.
     * @return An instance of {@code DataSeries} containing the data in
     * {@code distribution}.
     */
    public static DataSeries getDataSeriesFor(FrequencyDistribution distribution,
            Valuator valuator,
            final String title, final String xAxisTitle, final String yAxisTitle) {

        if (distribution.getCummulativeCount() == 0) {
            return new DataSeries(title, xAxisTitle, yAxisTitle, new double[0], new double[0]);
        }
        long min = distribution.getMin(),
            length = distribution.getMax() - min + 1;
        final double[] counts = new double[(int) length];

        for (long i = 0; i < length; i++) {
            counts[(int) i] =
                    valuator.valueOf(min + i, distribution.getCount(min + i));
        }
        return new DataSeries(title, xAxisTitle, yAxisTitle,
                min, 1.0, counts);
    }
    
    private static final String rangeSeparator = decode("");

    // Strings are stored XOR-masked and unmasked when the class is loaded.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates and returns an {@link AssociativeDataSeries}
     * holding the {@code distribution} grouped into at most {@code bins} buckets.<br>
     */
    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, int bins,String title, String xAxisTitle, String yAxisTitle){
        if (distribution.getCummulativeCount() == 0) {
            return new AssociativeDataSeries(title, xAxisTitle, yAxisTitle, new double[0], new double[0]);
        }
        return getHistogramDataSeriesFor(distribution, distribution.getMin(), distribution.getMax(), bins, ID_VALUATOR, title, xAxisTitle, yAxisTitle);
        
    }
    
    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, int bins, Valuator valueFunction, 
                final String title, final String xAxisTitle, final String yAxisTitle){

        if (distribution.getCummulativeCount() == 0) {
            return new AssociativeDataSeries(title, xAxisTitle, yAxisTitle, new double[0], new double[0]);
        }
        return getHistogramDataSeriesFor(distribution, distribution.getMin(), distribution.getMax(), bins, valueFunction, title, xAxisTitle, yAxisTitle);
        
    }
    
    /**
     * Creates and returns an {@link AssociativeDataSeries}
     * holding the {@code distribution} grouped into buckets.<br>
     * <br>
     * If the number of keys in [{@code startValue}, {@code endValue}]
     * does not exceed {@code bins}, each key will be placed in its own bucket.<br>
     * If the number of keys exceeds {@code bins}, the elements will be grouped into up to {@code bins} buckets.<br>
     */
    public static DataSeries getHistogramDataSeriesFor(FrequencyDistribution distribution, long startValue, long endValue, int bins, Valuator valueFunction, 
                final String title, final String xAxisTitle, final String yAxisTitle){

        long length = endValue - startValue + 1;
        if (length <= bins) { // there are at least as many bins as values
            double[] counts = new double[(int) length];
            for (long i = 0; i < length; i++) {
                counts[(int) i] = valueFunction.valueOf(startValue + i, distribution.getCount(startValue + i));
            }
            return new AssociativeDataSeries(title, xAxisTitle, yAxisTitle,
                    startValue, 1.0, counts);
        }

        long classWidth = 2, // minimum resolution we can show
                startClass = startValue / classWidth * classWidth;
        // find a grid width that can hold all data points
        while (classWidth * bins < endValue - startClass + 1) {
            classWidth = classWidth / 2 * 5; // get 5,10,20,50,100,200,500...
            startClass = startValue / classWidth * classWidth;
            if (endValue - startClass + 1 <= classWidth * bins) {
                break;
            }
            classWidth *= 2;
            startClass = startValue / classWidth * classWidth;
            if (endValue - startClass + 1 <= classWidth * bins) {
                break;
            }
            classWidth *= 2;
            startClass = startValue / classWidth * classWidth;
        }
        length = 1 + ((endValue - startClass) / classWidth);

        String[] intervalNames = new String[(int) length];
        for (int i = 0; i < length; i++) {
            long axisLeftPos = startClass + i * classWidth;
            intervalNames[i] = axisLeftPos + rangeSeparator + (axisLeftPos + classWidth - 1);
        }
        double[] classValues = new double[(int) length];
        // iterate the actual data in the distribution, and classify the values into their classes
        for (FrequencyDistribution.Entry entry : distribution) {
            long t = entry.getElement();
            classValues[(int) ((t - startClass) / classWidth)] += valueFunction.valueOf(t, entry.getCount());
        }
        return new AssociativeDataSeries(title, xAxisTitle, yAxisTitle,
                startClass, classWidth, classValues, intervalNames, null);
    }
}
