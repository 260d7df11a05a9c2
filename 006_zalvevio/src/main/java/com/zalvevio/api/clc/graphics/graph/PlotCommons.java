package com.zalvevio.api.clc.graphics.graph;

/**
 * Collect commonly used defaults cast or expressed in integers, hence potentially
 * suitable as persistence.
 *
 */
public class PlotCommons {

    /**
     * Default for the position of a legend, if shown.
     */
    public static final int DEFAULT_LEGEND_POSITION = -1;

    /**
     * Frames are drawn unless a setting overrides hasFrame.
     */
    public static final boolean DEFAULT_HAS_FRAME = true;

    /**
     * An integer to represent the tick-type as ticks outside the axis.
     */
    public static final int TICKS_OUTSIDE = 0;

    /**
     * An integer to represent the tick-type as ticks inside the axis.
     */
    public static final int TICKS_INSIDE = 1;

    /**
     * Default tick type for plot in integer representation.
     *
     * @see #DEFAULT_TICK_TYPE
     */
    public static final int DEFAULT_TICK_TYPE_INTEGER = TICKS_OUTSIDE;

    /**
     * Default tick type for plot in programmatic representation.
     *
     * @see #DEFAULT_TICK_TYPE_INTEGER
     */
    public static final PlotSettings.TickType DEFAULT_TICK_TYPE = toTickType(DEFAULT_TICK_TYPE_INTEGER);

    /**
     * Converts the persisted integer to the enum: 0 is outside, 1 is inside.
     */
    public static PlotSettings.TickType toTickType(int tickType) {
        switch (tickType) {
            case TICKS_OUTSIDE:
                return PlotSettings.TickType.TICKS_OUTSIDE;
            case TICKS_INSIDE:
                return PlotSettings.TickType.TICKS_INSIDE;
            default:
                // Unknown integers throw instead of falling back to a default, so stored values
                // outside the range fail loudly.
                throw new IllegalArgumentException("Unsupported tick-type " + tickType);
        }
    }

    /**
     * An integer to represent a plot without lines across the plot.
     *
     * @see #DEFAULT_TICK_LINES
     * @see #DEFAULT_TICK_LINES_INTEGER
     */
    public static final int LINES_NONE = 0;

    /**
     * An integer to represent a plot with a line across the plot at major/non-minor ticks.
     *
     * @see #DEFAULT_TICK_LINES
     * @see #DEFAULT_TICK_LINES_INTEGER
     */
    public static final int LINES_MAJOR_TICKS = 1;

    /**
     * An integer to represent a plot with a line across the plot at all ticks.
     *
     * @see #DEFAULT_TICK_LINES
     * @see #DEFAULT_TICK_LINES_INTEGER
     */
    public static final int LINES_ALL_TICKS = 2;

    /**
     * An integer to represent the default for the lines across the plot.
     *
     * @see #DEFAULT_TICK_LINES
     */
    public static final int DEFAULT_TICK_LINES_INTEGER = LINES_NONE;

    /**
     * An integer to represent the default for the lines across the plot
     * when plotting a Probability Distribution Function.
     *
     * @see #DEFAULT_TICK_LINES
     * @see #DEFAULT_TICK_LINES_INTEGER
     */
    public static final int DEFAULT_TICK_LINES_PDF_INTEGER = LINES_MAJOR_TICKS;

    /**
     * The default for the lines across the plot.
     *
     * @see #DEFAULT_TICK_LINES_INTEGER
     */
    public static final PlotSettings.TickLines DEFAULT_TICK_LINES = toTickLines(DEFAULT_TICK_LINES_INTEGER);

    /**
     * The default for the lines across the plot
     * when plotting a Probability Distribution Function.
     *
     * @see #DEFAULT_TICK_LINES_PDF_INTEGER
     */
    public static final PlotSettings.TickLines DEFAULT_TICK_LINES_PDF = toTickLines(DEFAULT_TICK_LINES_PDF_INTEGER);

    /**
     * Converts the persisted integer to the enum: 0 none, 1 major ticks, 2 all ticks.
     */
    public static PlotSettings.TickLines toTickLines(int tickLines) {
        switch (tickLines) {
            case LINES_NONE:
                return PlotSettings.TickLines.NONE;
            case LINES_MAJOR_TICKS:
                return PlotSettings.TickLines.MAJOR_TICKS;
            case LINES_ALL_TICKS:
                return PlotSettings.TickLines.ALL_TICKS;
            default:
                // Values outside 0 to 2 throw IllegalArgumentException rather than mapping to a
                // default.
                throw new IllegalArgumentException("Unsupported tick-lines " + tickLines);
        }
    }
}
