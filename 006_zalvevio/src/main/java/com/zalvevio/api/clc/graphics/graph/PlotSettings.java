package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;

/**
 * Interface for settings for a plot.
 *
 */
public interface PlotSettings {

    /**
     * The type of ticks -- currently inside or outside.
     */
    public enum TickType {
        /**
         * Ticks are shown outside of the plotting area, i.e., below
         * x-axis and left of y-axis.
         */
        TICKS_OUTSIDE,

        /**
         * Ticks are shown inside of the plotting area, i.e., above
         * x-axis and right of y-axis.
         */
        TICKS_INSIDE
    }

    /**
     * The type of lines -- currently none, just the major ticks or
     * the lines of all ticks.
     */
    public enum TickLines {

        /**
         * Don't show any grid lines.
         */
        NONE,

        /**
         * Only show lines at major ticks, <i>i.e.</i>, non-minor ticks.
         */
        MAJOR_TICKS,

        /**
         * Show lines for both major and minor ticks.
         */
        ALL_TICKS
    }

    boolean isShowLegend();

    AxisRange getHorRange();

    AxisRange getVerRange();

    /**
     * Returns the "LineWidth" for the plot lines.
     * @return LineWidth.
     */
    default LineWidth getLineWidth() {
        // Medium width is used unless an implementation overrides it.
        return LineWidth.MEDIUM;
    }

    /**
     * Should a frame be drawn around the data area?
     */
    default boolean hasFrame() {
        // Shares the constant in PlotCommons so persisted and programmatic defaults agree.
        return PlotCommons.DEFAULT_HAS_FRAME;
    }

    /**
     * The position of the keying legend, as an integer.
     * <p>
     * Defaults to an invalid position.
     * @see PlotCommons#DEFAULT_LEGEND_POSITION
     */
    default int getLegendPosition() { return PlotCommons.DEFAULT_LEGEND_POSITION; }

    /**
     * Do we aline the vertical axis at position zero on the horizontal axis?
     *
     * @return True if we should, otherwise false.
     */
    default boolean isVerAxisAtZero() {return false;}

    /**
     * Do we aline the horizontal axis at position zero on the vertical axis?
     *
     * @return True if we should, otherwise false.
     */
    default boolean isHorAxisAtZero() {return false;}

    /**
     * The type of ticks on the axes.
     */
    default TickType getTickType() {
        // Resolves to TICKS_OUTSIDE, built from the integer 0 when PlotCommons initialises.
        return PlotCommons.DEFAULT_TICK_TYPE;
    }

    default LineType getLineType() { return LineType.LINE; }

    default Color getLineColor() {
        // The default line color is black whatever the series colors are.
        return Color.BLACK;
    }

    /**
     * Should line  x == y be drawn in the plotting area?
     */
    default boolean isDrawXEqualsYLine() {
        return false;
    }

    /**
     * Should line  x == 0 be drawn in the plotting area?
     */
    default boolean isDrawXEqualsZeroLine() {
        return false;
    }

    /**
     * Should line  y == 0 be drawn in the plotting area?
     */
    default boolean isDrawYEqualsZeroLine() {
        return false;
    }


    /*
     * Type of lines, if any, across the plot for ticks etc.
     */
    default TickLines getTickLines() {
        // The default is NONE; the PDF default of major-tick lines is not used here and needs an
        // override.
        return PlotCommons.DEFAULT_TICK_LINES;
    }

    /**
     * To be called at unplugging. Used to de-register listeners.
     * Does nothing by default.
     */
    default void cleanup() {
    }

}
