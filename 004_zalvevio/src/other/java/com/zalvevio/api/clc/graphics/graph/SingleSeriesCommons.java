/*
 * Picks a default dot style and color for a series from its index, and decides whether a plot
 * shows its legend by default. Both index lookups add 8 and then wrap with a floored modulo, so
 * any int, including a negative one, maps into its table.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.DotType;

import java.awt.Color;
import java.util.List;

public class SingleSeriesCommons {

    private static final int MAX_SERIES_COUNT_SHOW_DEFAULT = 10;
    private static final Color[] DEFAULT_COLORS =
            new Color[]{Color.ORANGE, Color.BLUE, Color.RED, Color.BLACK, Color.CYAN, Color.PINK, Color.GREEN};
    // All dot types except the first one.
    private static final List<DotType> VISIBLE_DOTS = DotType.VALUES.subList(1, DotType.VALUES.size());

    public static DotType getDotType(int i) {
        // VISIBLE_DOTS leaves out the first dot type, so index 0 can never pick it.
        return VISIBLE_DOTS.get(flooredPositiveDivisorModulo(i + 8, VISIBLE_DOTS.size()));
    }

    public static Color getDotColor(int i) {
        // Example: with seven colors, getDotColor(0) uses (0 + 8) % 7 = 1, which is Color.BLUE.
        return DEFAULT_COLORS[flooredPositiveDivisorModulo(i + 8, DEFAULT_COLORS.length)];
    }

    public static boolean isShowLegendPerDefault(Plot plot) {
        if (plot.alwaysShowLegend())
            return true;
        else {
            int seriesCount = plot.getSeriesCount();
            // Series counts 2 through 9 show a legend; one series, or ten and more, do not.
            return 1 < seriesCount && seriesCount < MAX_SERIES_COUNT_SHOW_DEFAULT;
        }
    }

    /**
     * Like the java % operator, but for positive divisors the result is
     * zero or positive instead of possibly negative.
     */
    public static int flooredPositiveDivisorModulo(int x, int divisor) {
        // Example: x = -3 and divisor 7 give (-3 % 7 + 7) % 7 = 4, where -3 % 7 alone is -3.
        return x < 0 ? (x % divisor + divisor) % divisor : x % divisor;
    }

}
