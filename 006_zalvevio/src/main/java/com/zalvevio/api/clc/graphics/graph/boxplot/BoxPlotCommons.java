/*
 * Static helpers that compute box-plot layout from a BoxPlotAccessor: padded axis ranges, whisker
 * bounds, outlier lists and default colours for each series. Whiskers are built in two stages:
 * percentile fences come first, then the outermost data values inside those fences. Both the
 * accessor's getWhiskers and the whisker-based vertical range reuse this chain. Colours are either
 * one default for every series or, when a valid grouping is requested, one distinct colour per
 * group.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.graph.UnsupportedAxisScaleTypeException;
import com.zalvevio.api.clc.editors.graph.DotType;

import java.awt.Color;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

public class BoxPlotCommons {

    public static final int DEFAULT_BOX_PERCENTILE = 25;
    public static final double DEFAULT_WHISKERS_RANGE_FACTOR = 1.5;
    public static final boolean DEFAULT_SHOW_MEDIAN_LINE = true;
    public static final boolean DEFAULT_SHOW_MEAN_LINE = false;
    public static final Color DEFAULT_COLOR = Color.BLUE;
    public static final DotType DEFAULT_DOT_TYPE = DotType.PLUS;
    public static final double WHISKER_ENDPOINT_NONE = Double.NaN;

    /**
     * Pads the preferred range by 5% on each side, so 0 to 10 becomes -0.5 to 10.5.
     */
    public static AxisRange calculateHorizontalAxis(BoxPlotAccessor bpAccessor) {
        AxisRange preferredRange = bpAccessor.getPreferredAxisRangeX();
        double rangeX = preferredRange.getMax() - preferredRange.getMin();

        return AxisRange.createNonEmptyRange(preferredRange.getMin() - (0.05 * rangeX), preferredRange.getMax() + (0.05 * rangeX));
    }

    public static AxisRange calculateVerticalAxisRangeByOutliers(BoxPlotAccessor bpAccessor) {

        // Since the box doesn't cover all the points, we'll give the vertical axis
        // some slack by adding/subtracting the preferred range by 5%
        double globalMinY = bpAccessor.getGlobalMinY();
        double globalMaxY = bpAccessor.getGlobalMaxY();

        double diff = globalMaxY - globalMinY;

        // diff is NaN when either global bound is NaN, and a fixed 0 to 1 range is used instead.
        if (Double.isNaN(diff)) {
            //FIXME: There should be a way to detect that the axis has not been set by the user yet, or use other approach.
            return AxisRange.createNiceBoundaryNonEmptyRange(0, 1);
        }

        return AxisRange.createNiceBoundaryNonEmptyRange(globalMinY - (0.05 * diff), globalMaxY + (0.05 * diff));
    }

    /**
     * Fences lie whiskersRangeFactor box widths beyond the box. With boxPercentile 25, p25 = 10,
     * p75 = 20 and factor 1.5, the spread is 10 and the fences are -5 and 35. The percentile array
     * is indexed directly by percent.
     */
    public static DoubleDouble getPercentilesWhiskers(BoxPlotAccessor bpAccessor, int boxPercentile, double whiskersRangeFactor, int index) {
        double[] percentiles = bpAccessor.getPercentiles(index);

        double iqr = percentiles[100 - boxPercentile] - percentiles[boxPercentile];

        // The whiskers are defined as lowerQuartile/upperQuartile -/+ whiskersRangeFactor * interQuartile range
        double lwRange = percentiles[boxPercentile] - whiskersRangeFactor * iqr;
        double uwRange = percentiles[100 - boxPercentile] + whiskersRangeFactor * iqr;

        return DoubleDouble.with(lwRange, uwRange);
    }

    /**
     * Takes the smallest value at or above the lower fence and the largest at or below the upper
     * fence; a side with no such value becomes NaN. With values -8, 1, 12, 40 and fences -5 and
     * 35, the result is 1 and 12. NaN values fail both filters.
     */
    public static DoubleDouble getPointsWhiskers(DoubleDouble percentilesWhiskers, double[] values) {
        double lwRange = percentilesWhiskers.d1;
        double uwRange = percentilesWhiskers.d2;
        // The whiskers are by definition the furthest point within the range
        double lWhisker = Arrays.stream(values).filter(y -> y >= lwRange).min().orElse(Double.NaN);
        double uWhisker = Arrays.stream(values).filter(y -> y <= uwRange).max().orElse(Double.NaN);

        return DoubleDouble.with(lWhisker, uWhisker);
    }
    
    public static DoubleDouble getWhiskers(DoubleDouble percentilesWhiskers, double[] values) {
        DoubleDouble pointsWhiskers = getPointsWhiskers(percentilesWhiskers, values);
        
        return getWhiskers(percentilesWhiskers, pointsWhiskers);
    }
    
    /**
     * When the percentile fences coincide, the pair becomes the midpoint of the point whiskers
     * followed by the lower point whisker, so point whiskers 4 and 6 give (5, 4). Otherwise the
     * point whiskers pass through unchanged.
     */
    public static DoubleDouble getWhiskers(DoubleDouble percentilesWhiskers, DoubleDouble pointsWhiskers) {

        // If the percentile interval is zero, then we set the whiskers to the mean of the whisker points
	if (percentilesWhiskers.d1 == percentilesWhiskers.d2) {
            DoubleDouble adjustedWhiskers = DoubleDouble.with((pointsWhiskers.d1 + pointsWhiskers.d2) / 2, pointsWhiskers.d1);
            return adjustedWhiskers;
	}
        
        return pointsWhiskers;
    }
    
    public static boolean areWhiskersValid(DoubleDouble whiskers) {
        // False when either end is NaN or infinite, as when getPointsWhiskers found no value on
        // one side.
        return Double.isFinite(whiskers.d1) && Double.isFinite(whiskers.d2);
    }
    
    public static double[] getOutliers(DoubleDouble whiskers, double[] values) {

        // Keeps values strictly outside the whiskers, sorted ascending. A NaN whisker end makes
        // its comparison false, so that side yields no outliers.
        return Arrays.stream(values).filter(y -> isOutlier(whiskers, y)).sorted().toArray();
    }
    
    public static boolean isOutlier(DoubleDouble whiskers, double value) {
        return value < whiskers.d1 || whiskers.d2 < value;
    }
    
    /**
     * Starts from the global data bounds and widens them to every series' whiskers. Logarithmic
     * axes are rejected before any whisker is computed.
     */
    public static AxisRange calculateVerticalAxisRangeByWhiskers(BoxPlotAccessor bpAccessor, int boxPercentile, double whiskersRangeFactor) {
        double lWhisker, uWhisker;

        lWhisker = bpAccessor.getGlobalMinY();
        uWhisker = bpAccessor.getGlobalMaxY();
        
        PlotAxisProperties axisProperties = bpAccessor.getAxisPropertiesY();
        AxisScaleType scaleType = axisProperties.getScaleType();
        if (AxisScaleType.LOG == scaleType) {
            throw new UnsupportedAxisScaleTypeException(scaleType, "Logarithmic scale is not supported for box-plots");
        }
        
        for (int index = 0; index < bpAccessor.getSeriesCount(); index++) {
            DoubleDouble whiskers = bpAccessor.getWhiskers(boxPercentile, whiskersRangeFactor, index);
            
            lWhisker = Math.min(lWhisker, whiskers.d1);
            // Math.min and Math.max return NaN if either argument is NaN, so one NaN whisker makes
            // the spacing NaN and triggers the empty-axis fallback below.
            uWhisker = Math.max(uWhisker, whiskers.d2);            
        }
        
        // Example: whiskers spanning -5 to 35 give spacing 2, so the range passed on is -7 to 37.
        double spacing = 0.05 * (uWhisker - lWhisker);
        if (Double.isNaN(spacing)) {
            double min = AbstractPlot.getGlobalMinOnEmpty(axisProperties);
            double max = AbstractPlot.getGlobalMaxOnEmpty(axisProperties);
            return AxisRange.createNiceBoundaryNonEmptyRange(min, max);
        }

        // Since the box doesn't cover all the points, we'll give the vertical axis
        // some slack by adding/subtracting the preferred range by 5%
        return AxisRange.createNiceBoundaryNonEmptyRange(lWhisker - spacing, uWhisker + spacing, axisProperties);
    }
    
    public static String[] getGroupNames(PartialFunction<String, String> sampleGrouping) {
        // Group names follow the iteration order of the codomain set.
        return sampleGrouping.codomain().toArray(new String[0]);
    }
    
    private static String getGroupForSample(PartialFunction<String, String> sampleGrouping, String sample) {
        // Takes the first member of the sample's image. Iterator.next throws
        // NoSuchElementException if that image is empty.
        Set<String> imageOf = sampleGrouping.imageOf(sample);
        
        // Note: We should check the validity of the grouping: there should be 1 and only 1 group for each sample
        
        return imageOf.iterator().next();
    }
    
    private static Color getColorForSample(PartialFunction<String, String> sampleGrouping, Map<String, Color> groupColors, String sample) {
        String group = getGroupForSample(sampleGrouping, sample);
        if (!groupColors.containsKey(group)) {
            throw new IllegalStateException("Could not find a color for group " + group);
        }
        
        return groupColors.get(group);
    }
    
    private static boolean isValidGrouping(PartialFunction<String, String> sampleGrouping) {
        // A grouping is valid only if every sample in its domain maps to exactly one group.
        for (String sample : sampleGrouping.domain().toArray(new String[0])) {
            if (sampleGrouping.imageOf(sample).size() != 1) {
                return false;
            }
        }
        
        return true;
    }
    
    public static Color[] getDefaultColors(BoxPlotAccessor bpAccessor) {
        PartialFunction<String, String> sampleGrouping = bpAccessor.getSeriesGrouping();
        
        Color[] colors;
        // Every series gets DEFAULT_COLOR unless grouping is requested and valid. In that case
        // each series takes its group's colour by name, and getColorForSample throws
        // IllegalStateException if a group has no colour.
        if (!bpAccessor.hasGrouping() || !isValidGrouping(sampleGrouping)) {
            colors = new Color[bpAccessor.getSeriesCount()];
            Arrays.fill(colors, DEFAULT_COLOR);
        } else {
            // Auto coloring has been requested. Calculate individual sample colors based on their groups?
            String[] groupNames = getGroupNames(sampleGrouping);
            Map<String, Color> groupColors = getDefaultGroupColors(groupNames);
            colors = IntStream.range(0, bpAccessor.getSeriesCount()).mapToObj(i -> getColorForSample(sampleGrouping, groupColors, bpAccessor.getSeries(i).getName())).toArray(Color[]::new);
        }
        
        return colors;
    }
    
    public static Map<String, Color> getDefaultGroupColors(String[] groupNames) {
        // Pairs the i-th group name with the i-th generated colour. The LinkedHashMap keeps the
        // order of the group names.
        int colorCount = groupNames.length;
        Color[] colors = ColorTools.getDifferentColorArray(colorCount);       
        Map<String, Color> result = new LinkedHashMap<>(colorCount);
        for (int i = 0; i < colorCount; i++) {
            result.put(groupNames[i], colors[i]);
        }
        
        return result;
    }

}
