/*
 * Supplies the shared defaults and calculations that box plot components use, so they draw the
 * same plot consistently. Axis ranges are padded by five percent of the data span. Whiskers come
 * from percentile fences, and they decide which values count as outliers. Series colors come
 * either from a sample-to-group mapping or from one default color. getWhiskers is the hub: the
 * whisker-based axis range and the default outliers both call it. The color helpers run only after
 * isValidGrouping has confirmed that every sample has exactly one group.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.editors.graph.DotType;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Functionality, which is common between the components which draw
 * the values in a {@link BoxPlot}. Makes the components consistent.
 * (Without a specific {@link BoxPlot}, it gives the defaults used
 * in the first place.)
 *
 */
public class BoxPlotCommons {
   
    /**
     * The box spans from this percentile to 100 minus it, so the default box covers the 25th to
     * the 75th percentile.
     */
    public static final int DEFAULT_BOX_PERCENTILE = 25;
    /**
     * The fences lie this many interquartile ranges beyond the box edges, and getWhiskers uses
     * them to find the whisker ends.
     */
    public static final double DEFAULT_WHISKERS_RANGE_FACTOR = 1.5;
    
    public static final boolean DEFAULT_SHOW_MEDIAN_LINE = true;
    public static final boolean DEFAULT_SHOW_MEAN_LINE = false;
    public static final Color DEFAULT_COLOR = Color.BLUE;
    public static final DotType DEFAULT_DOT_TYPE = DotType.PLUS;
        
    public static AxisRange calculateHorizontalAxis(BoxPlot plot) {
        // Horizontal axis is only related to the plot itself. No margins or labels in use
        AxisRange preferredAxisRange = plot.getPreferredAxisRangeX();                    
        // Pads each side by 5% of the preferred span; for example, a preferred range of 0 to 10
        // gives -0.5 to 10.5.
        double range = preferredAxisRange.getMax()-preferredAxisRange.getMin();
        return AxisRange.createNonEmptyRange(preferredAxisRange.getMin()-0.05*range, preferredAxisRange.getMax()+0.05*range);
    }
    
    /**
     * Assume vertical
     */
    public static AxisRange calculateVerticalAxisRangeByOutliers(BoxPlot plot) {
        double range = plot.getGlobalMaxY()-plot.getGlobalMinY();
        // A NaN span, coming from a NaN global minimum or maximum, falls back to the unit range 0
        // to 1.
        if (Double.isNaN(range)) {
            return AxisRange.createNiceBoundaryNonEmptyRange(0, 1);
        }
        // For example, global Y values of 2 to 12 give a span of 10, so 1.5 to 12.5 is passed to
        // the nice-boundary factory.
        return AxisRange.createNiceBoundaryNonEmptyRange(plot.getGlobalMinY()-0.05*range, plot.getGlobalMaxY()+0.05*range);
    }
    
    /**
     * Get the whiskers for the box plot.
     * Assume vertical
     */
    public static Pair<Double, Double> getWhiskers(BoxPlot plot, int boxPercentile, double whiskerRangeFactor, int seriesIndex) {
        // Percentile arrays are indexed by percent, so with boxPercentile 25 this is p75 minus
        // p25.
        double interQuartileRange = plot.getPercentiles(seriesIndex)[100-boxPercentile]-plot.getPercentiles(seriesIndex)[boxPercentile];
        double min = plot.getPercentiles(seriesIndex)[boxPercentile]-whiskerRangeFactor*interQuartileRange;
        double max = plot.getPercentiles(seriesIndex)[100-boxPercentile]+whiskerRangeFactor*interQuartileRange;
        // The whisker ends are the most extreme actual values inside the fences. For example, p25
        // of 10 and p75 of 20 give fences of -5 and 35, and data {-8, 0, 12, 30, 40} then give
        // whiskers of 0 and 30. If no value lies inside a fence, that end is NaN.
        double yMin = Arrays.stream(plot.getSeries(seriesIndex).getYdata()).filter(d -> d >= min).min().orElse(Double.NaN);
        double yMax = Arrays.stream(plot.getSeries(seriesIndex).getYdata()).filter(d -> d <= max).max().orElse(Double.NaN);
        // Equal fences, as with a zero interquartile range, collapse both whisker ends to the mean
        // of the two values found.
        if (min == max) {
            yMin = (yMin + yMax) / 2;
            yMax = yMin;
        }
        return Pair.of(yMin, yMax);
    }
    
    /**
     * Assume vertical
     */
    public static AxisRange calculateVerticalAxisRangeByWhiskers(BoxPlot plot, int boxPercentile, double whiskerRangeFactor) {
        // The minimum starts at the global maximum and the maximum at the global minimum, so the
        // result is bounded by whisker ends rather than by outliers.
        double dataMin = plot.getGlobalMaxY();
        double dataMax = plot.getGlobalMinY();
        for (int i=0; i<plot.getSeriesCount(); i++) {
            Pair<Double, Double> whiskers = getWhiskers(plot, boxPercentile, whiskerRangeFactor, i);
            // Math.min and Math.max return NaN when either argument is NaN, so one series with a
            // NaN whisker sends the result to the 0 to 1 fallback below.
            dataMin = Math.min(dataMin, whiskers.left());
            dataMax = Math.max(dataMax, whiskers.right());
        }

        double margin = 0.05*(dataMax-dataMin);
        if (Double.isNaN(margin)) {
            return AxisRange.createNiceBoundaryNonEmptyRange(0, 1);
        }
        return AxisRange.createNiceBoundaryNonEmptyRange(dataMin-margin, dataMax+margin);
    }
    
    /**
     * Uses the default 25th-percentile box and 1.5 factor, so the outliers match the whiskers that
     * a default plot shows.
     */
    public static double[] getDefaultOutliers(BoxPlot plot, int seriesIndex) {
        Pair<Double, Double> whiskers = getWhiskers(plot, DEFAULT_BOX_PERCENTILE, DEFAULT_WHISKERS_RANGE_FACTOR, seriesIndex);
        return getOutliers(plot, whiskers.left(), whiskers.right(), seriesIndex);
    }
    
    public static double[] getOutliers(BoxPlot plot, double yMinimum, double yMaximum, int seriesIndex) {
        // Keeps the values strictly outside the whisker ends, sorted ascending. A NaN bound fails
        // every comparison, so it excludes nothing on its side.
        double[] outliers = Arrays.stream(plot.getSeries(seriesIndex).getYdata()).filter(y -> y < yMinimum || y > yMaximum).sorted().toArray();
        return outliers;
    }
    
    /**
     * Returns the names of the groups. Callers depend on the order of the groups.
     */
    public static String[] getGroupNames(PartialFunction<String, String> grouping) {
        // The codomain's iteration order decides which color each group gets in
        // getDefaultGroupColors.
        return grouping.codomain().toArray(new String[0]);
    }
    
    private static String getGroupForSample(PartialFunction<String, String> grouping, String sample) {
        // Takes the first group in the sample's image; this is only reached after isValidGrouping
        // has checked that each image holds exactly one group.
        return grouping.imageOf(sample).iterator().next();
    }
    
    private static Color getColorForSample(PartialFunction<String, String> grouping, Map<String, Color> groupColor, String sample) {
        String group = getGroupForSample(grouping, sample);
        // A group without an entry in the map raises an IllegalStateException instead of returning
        // a null color.
        if (!groupColor.containsKey(group)) {
            throw new IllegalStateException("Could not find a color for group " + group);
        }
        return groupColor.get(group);
    }
    
    private static boolean isValidGrouping(PartialFunction<String, String> grouping) {
        // Every sample in the domain must map to exactly one group; a sample with none or with
        // several makes the whole grouping invalid.
        for (String sample : grouping.domain().toArray(new String[0])) {
            if (grouping.imageOf(sample).size() != 1) {
                return false;
            }
        }
        return true;
    }
    
    public static Color[] getDefaultColors(BoxPlot plot) {
        PartialFunction<String, String> grouping = plot.getSampleGrouping();
        // Colors follow groups only when the plot reports a grouping and that grouping is valid;
        // otherwise every series gets DEFAULT_COLOR. Series are matched to groups by series name.
        if (plot.isHasGrouping() && isValidGrouping(grouping)) {
            Map<String, Color> groupColors = getDefaultGroupColors(getGroupNames(grouping));
            return IntStream.range(0, plot.getSeriesCount())
                .mapToObj(i -> getColorForSample(grouping, groupColors, plot.getSeries(i).getName()))
                .toArray(Color[]::new);
        } else {
            Color[] colors = new Color[plot.getSeriesCount()];
            Arrays.fill(colors, DEFAULT_COLOR);
            return colors;
        }
    }
    
    public static Map<String, Color> getDefaultGroupColors(String[] differentGroups) {
        int size = differentGroups.length;
        Color[] colors = ColorTools.getDifferentColorArray(size);
        // LinkedHashMap keeps the groups in input order, and group i gets the i-th color from
        // ColorTools, so reordering the names reassigns the colors.
        Map<String, Color> groupColor = new LinkedHashMap<>(size);
        for (int i=0; i<size; i++) {
            groupColor.put(differentGroups[i], colors[i]);
        }
        return groupColor;
    }
    
}
