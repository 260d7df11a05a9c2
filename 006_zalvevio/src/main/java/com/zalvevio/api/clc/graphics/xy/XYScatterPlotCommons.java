package com.zalvevio.api.clc.graphics.xy;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.LogScaleCommons;
import com.zalvevio.api.clc.datatypes.graph.UnsupportedAxisScaleTypeException;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;

public class XYScatterPlotCommons {

    /**
     * By default show the Pearson correlation for (log-transformed) X and Y
     */
    public static final boolean DEFAULT_DRAW_PEARSON_CORRELATION = true;

    /**
     * By default show the line <code>y=x</code>
     */
    public static final boolean DEFAULT_DRAW_X_EQUALS_Y_AXIS = true;

    /**
     * By default show the dot in blue color
     */
    public static final Color DEFAULT_DOT_COLOR = Color.BLUE;

    /**
     * Get a number formatter suitable for typical values, that is 2 decimals
     *
     * @return formatter
     */
    public static NumberFormat getDefaultFormatter() {
        // Uses the default locale, so the decimal separator follows the user's settings. Each call
        // returns a new formatter instance.
        final Locale locale = Locale.getDefault();
        final NumberFormat formatter = NumberFormat.getInstance(locale);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return formatter;
    }

    /**
     * Compute Pearson correlation
     *
     * @param plot the accessor
     * @param ds   the data series
     * @return correlation
     */
    public static double computePearsonCorrelation(final PlotAccessor plot, final DataSeries ds) {
        final double[] xdata = ds.getXdata();
        // Each axis is transformed by its own scale type. A log X axis with a linear Y axis gives
        // the correlation of ln(x) against y.
        final double[] xdataForCorr = getForCorrelation(plot.getAxisPropertiesX().getScaleType(), xdata);

        final double[] ydata = ds.getYdata();
        final double[] ydataForCorr = getForCorrelation(plot.getAxisPropertiesY().getScaleType(), ydata);

        return Distance.getPearsonCorrelation(xdataForCorr, ydataForCorr);
    }

    /**
     * In XY scatter plots, we want to see the data within a range, and it is not useful to have horizontal and
     * vertical scale different (we would get distorted plots).
     * To solve this we try to have horizontal and vertical axes have the same range.
     * If both axes have the same scale type, use the range of both horizontal and vertical axes and select the
     * extreme values for the min and the max.
     * Otherwise, take the min from the axis on log scale and the max from both ranges.
     *
     * @param horScaleType Scale type for horizontal axis
     * @param horRange     Range of horizontal axis
     * @param verScaleType Scale type for vertical axis
     * @param verRange     Range of vertical axis
     * @return (horizontal,vertical) ranges
     */
    public static Pair<AxisRange, AxisRange> getDefaultRange(final AxisScaleType horScaleType,
                                                             AxisRange horRange,
                                                             AxisScaleType verScaleType,
                                                             AxisRange verRange) {
        if (horScaleType == verScaleType) {
            final double minOfBoth = Math.min(horRange.getMin(), verRange.getMin());
            final double maxOfBoth = Math.max(horRange.getMax(), verRange.getMax());
            // Both axes get the same range object. Example: horizontal [1, 10] and vertical [0.5,
            // 20] give [0.5, 20] for both.
            horRange = verRange = AxisRange.createNonEmptyRange(minOfBoth, maxOfBoth);
        } else {
            final double min;
            // The min comes from the log axis because a log scale cannot show zero or negative
            // values. Example: log horizontal [0.1, 100] and linear vertical [-5, 50] give [0.1,
            // 100] for both.
            if (AxisScaleType.LOG == horScaleType) {
                min = horRange.getMin();
            } else {
                min = verRange.getMin();
            }
            // The max is always the larger of the two, whatever the scale types.
            final double maxOfBoth = Math.max(horRange.getMax(), verRange.getMax());
            horRange = verRange = AxisRange.createNonEmptyRange(min, maxOfBoth);
        }
        return Pair.of(horRange, verRange);
    }

    /**
     * For a linear scale the input array itself is returned, not a copy. For a log scale a new
     * array of natural logs is returned. Any other scale type throws.
     */
    private static double[] getForCorrelation(final AxisScaleType scaleType, final double[] values) {
        switch (scaleType) {
            case LINEAR:
                return values;
            case LOG:
                final double[] logs = new double[values.length];
                for (int i = 0; i < values.length; i++) {
                    final double value = values[i];
                    // Each value is checked before Math.log, since the log of zero is -Infinity
                    // and the log of a negative value is NaN.
                    LogScaleCommons.checkValidForLogScalePlot(value);
                    logs[i] = Math.log(value);
                }
                return logs;
            default:
                throw new UnsupportedAxisScaleTypeException(scaleType);
        }
    }
}
