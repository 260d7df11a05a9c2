package com.zalvevio.api.clc.graphics.graph;

import java.awt.Color;

/**
 * Supports, among other things, the retrieval of a color for a given
 * series index.
 *
 */
public class SingleSeriesCommons {

    /**
     * The default colors for the series.
     */
    private static final Color[] DEFAULT_COLORS = new Color[]{
            Color.ORANGE, Color.BLUE, Color.RED, Color.BLACK, Color.CYAN, Color.PINK, Color.GREEN
    };

    /**
     * Legends are shown per default only for fewer series than this.
     */
    public static final int MAX_SERIES_COUNT_SHOW_DEFAULT = 10;

    /**
     * Gets the default color for the given series index.
     *
     * @param seriesIndex 0, 1, 2, ... 9, 10, ...
     * @return The matching color. Any index will be wrapped around the standard
     * colors, orange, blue, red, black, cyan, pink, and green.
     */
    public static Color getColor(int seriesIndex) {

        /* The index is shifted by 8 before wrapping around the colors. */
        int index = flooredPositiveDivisorModulo(seriesIndex + 8, DEFAULT_COLORS.length);
        // With 7 colors the shift of 8 moves the start: series 0 gives 8 % 7 = 1 (blue), and
        // series 6 gives 0 (orange).
        return DEFAULT_COLORS[index];
    }

    /**
     * Determine whether a legend should be shown per default.
     *
     * @return True, if the accessor always shows the legend, or if there is
     * more than one series and less than the maximum number of series
     */
    public static boolean isShowLegendPerDefault(final PlotAccessor plotAccessor) {
        
        if (plotAccessor.alwaysShowLegend()) {
            return true;
        }
        
        int seriesCount = plotAccessor.getSeriesCount();
        // Only 2 to 9 series show a legend by default; one series or 10 and more hide it.
        return 1 < seriesCount  && seriesCount < MAX_SERIES_COUNT_SHOW_DEFAULT;
    }

    /**
     * Computes the modulo, which is non-negative for a positive divisor.
     *
     * @return The remainder when the dividend is non-negative, and otherwise
     * the remainder shifted into the range of the divisor.
     */
    public static int flooredPositiveDivisorModulo(int dividend, int divisor) {
        // Java's % keeps the dividend's sign: -3 % 7 is -3, and (-3 + 7) % 7 gives 4. The divisor
        // must be positive; zero throws ArithmeticException.
        return (dividend < 0) ? (dividend % divisor + divisor) % divisor : dividend % divisor;
    }
}
