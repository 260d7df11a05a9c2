package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.LogScaleCommons;

/**
 * Converts from data values to plot positions. Reverse functionality added: from plot position to data series value.
 *
 * For logarithmic dimensions not all values can be transformed; such values are checked by
 * {@link LogScaleCommons#checkValidForLogScalePlot(double)}.
 */
public abstract class DataSeriesValueToPlotValue {

    /**
     * No-operation singleton for converting value to plot value on linear axis.
     */
    public static final DataSeriesValueToPlotValue LINEAR = new LinearDataSeriesValueToPlotValue();

    /**
     * Singleton for converting value to plot value on logarithmic axis.
     */
    public static final DataSeriesValueToPlotValue LOG = new LogDataSeriesValueToPlotValue();

    /**
     * Get singleton instance for scale type.
     */
    public static DataSeriesValueToPlotValue getFromScaleType(final AxisScaleType axisScaleType) {
        // A null scale type makes the switch throw NullPointerException.
        switch (axisScaleType) {
            case LINEAR:
                return LINEAR;
            case LOG:
                return LOG;
            default:
                // Any new AxisScaleType constant needs its own case here, or it is rejected.
                throw new IllegalArgumentException("Unsupported scale type " + axisScaleType);
        }
    }

    /**
     * Convert a data series value to a plot value.
     *
     * @return The position along axis where the given data series value is.
     */
    public abstract double getForPlot(final double dataSeriesValue);

    /**
     * The inverse of getForPlot. On a log axis, 1000 maps to 3 and 3 maps back to 1000.
     */
    public abstract double reverseGetValue(final double plotValue);

    /**
     * Implementation converting from value to plot, for a linear axis.
     */
    private static class LinearDataSeriesValueToPlotValue extends DataSeriesValueToPlotValue {

        @Override
        public double getForPlot(double dataSeriesValue) {
            return dataSeriesValue;
        }

        @Override
        public double reverseGetValue(final double axisPosition) {
            return axisPosition;
        }
    }

    /**
     * Implementation converting from value to plot, for a logarithmic axis.
     */
    private static class LogDataSeriesValueToPlotValue extends DataSeriesValueToPlotValue {

        @Override
        public double getForPlot(double dataSeriesValue) {
            // Checked first because log10 gives -Infinity for zero and NaN for negative values.
            LogScaleCommons.checkValidForLogScalePlot(dataSeriesValue);
            return Math.log10(dataSeriesValue);
        }

        @Override
        public double reverseGetValue(final double axisPosition) {
            // No check is needed: every plot value maps to a positive data value.
            return Math.pow(10, axisPosition);
        }
    }
}
