package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;

/**
 * This defines the interface between the plot  we are drawing.
 * <p>
 * It only needs to define a few things like the names of the two axes and the actual data series.
 */
public interface PlotAccessor {

    /**
     * Get a title for plot. Never null but maybe empty "".
     */
    String getTitle();

    /**
     * Get a name for x-axis. Never null but maybe empty "".
     *
     * This does not in any way affect the interaction with the axes.
     */
    String getXTitle();

    /**
     * Get a name for y-axis. Never null but maybe empty "".
     *
     * This does not in any way affect the interaction with the axes.
     */
    String getYTitle();

    /**
     * Get the data series for the given index.
     * 
     * @param index The index of the series to get. 0 <= index < getSeriesCount()
     * @return A valid data series - never null.
     */
    DataSeries getSeries(int index);

    /**
     * Get the number of series in the plot.
     */
    int getSeriesCount();

    /**
     * Get a string, which identifies the current content of the renderer.
     * @return A non-null non-empty string.
     */
    String getIdentifyingString();

    /**
     * Properties of the x-axis. Defaults to {@link PlotAxisProperties#DEFAULT}.
     */
    default PlotAxisProperties getAxisPropertiesX() {
        return PlotAxisProperties.DEFAULT;
    }

    /**
     * Default implementation returns the computed range according to data and mandatory
     * or suggested parameters.
     */
    default AxisRange getPreferredAxisRangeX() {

        // The x-axis properties are read before any data. A preferred range set there is returned
        // unchanged and the series are never scanned.
        PlotAxisProperties axisProperties = getAxisPropertiesX();
        AxisRange range = axisProperties.getPreferredRange();
        if (range != null) {
            // Absolute precedence !
            return range;
        }

        // With no series, or with only non-finite extremes, min stays Double.MAX_VALUE and max
        // stays -Double.MAX_VALUE. That makes min > max, which marks the no-data case.
        double min = getGlobalMinX();
        double max = getGlobalMaxX();

        final AxisRange preferredRange;
        // Equal min and max, for example a single point, also take this branch. Only the no-data
        // case falls back to the range 0 to 1.
        if (min <=  max) {
            preferredRange = AxisRange.createNiceBoundaryNonEmptyRange(min, max, axisProperties);
        } else {
            // Empty
            preferredRange = AxisRange.createNiceBoundaryNonEmptyRange(0, 1);
        }
        return preferredRange;
    }

    /**
     * Properties of the y-axis. Defaults to {@link PlotAxisProperties#DEFAULT}.
     */
    default PlotAxisProperties getAxisPropertiesY() {
        return PlotAxisProperties.DEFAULT;
    }

    /**
     * Default implementation returns the computed range according to data and mandatory
     * or suggested parameters.
     */
    default AxisRange getPreferredAxisRangeY() {

        PlotAxisProperties axisProperties = getAxisPropertiesY();
        AxisRange range = axisProperties.getPreferredRange();
        if (range != null) {
            // Absolute precedence !
            return range;
        }

        // Same no-data rule as for x: an empty or all non-finite plot gives min > max.
        double min = getGlobalMinY();
        double max = getGlobalMaxY();

        final AxisRange preferredRange;
        if (min <=  max) {
            preferredRange = AxisRange.createNiceBoundaryNonEmptyRange(min, max, axisProperties);
        } else {
            // Empty
            preferredRange = AxisRange.createNiceBoundaryNonEmptyRange(0, 1);
        }

        return preferredRange;
    }

    /**
     * Force the a legend to be displayed in all configurations.
     */
    default boolean alwaysShowLegend() {
        // The default leaves legend display to the usual rule based on series count.
        return false;
    }

    /**
     * Looks through all x variables in the dataseries determining minimum value.
     */
    default double getGlobalMinX() {
        // The search starts at the largest double so any finite value lowers it. If nothing
        // qualifies, this value is returned and exceeds getGlobalMaxX's start value.
        double result = Double.MAX_VALUE;
        int seriesCount = getSeriesCount();
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            DataSeries ds = getSeries(seriesIndex);
            double minX = ds.getMinX();
            // NaN and infinite minima are skipped. Math.min with NaN would return NaN and hide
            // every other series.
            if (Double.isFinite(minX)) {
                result = Math.min(result, minX);
            }
        }
        return result;
    }

    /**
     * Looks through all x variables in the dataseries determining maximum value.
     */
    default double getGlobalMaxX() {
        // The negative of MAX_VALUE is used, not Double.MIN_VALUE, which is the smallest positive
        // double and would clip all-negative data at zero.
        double result = -Double.MAX_VALUE;
        int seriesCount = getSeriesCount();
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            DataSeries ds = getSeries(seriesIndex);
            double maxX = ds.getMaxX();
            // Only finite maxima count, so a series of NaN or infinities cannot set the bound.
            if (Double.isFinite(maxX)) {
                result = Math.max(result, maxX);
            }
        }
        return result;
    }

    /**
     * Looks through all y variables in the dataseries determining minimum value.
     */
    default double getGlobalMinY() {
        double result = Double.MAX_VALUE;
        int seriesCount = getSeriesCount();
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            DataSeries ds = getSeries(seriesIndex);
            double minY = ds.getMinY();
            if (Double.isFinite(minY)) {
                result = Math.min(result, minY);
            }
        }
        return result;
    }

    /**
     * Looks through all y variables in the dataseries determining maximum value.
     */
    default double getGlobalMaxY() {
        double result = -Double.MAX_VALUE;
        int seriesCount = getSeriesCount();
        for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
            DataSeries ds = getSeries(seriesIndex);
            double maxY = ds.getMaxY();
            if (Double.isFinite(maxY)) {
                result = Math.max(result, maxY);
            }
        }
        return result;
    }
}
