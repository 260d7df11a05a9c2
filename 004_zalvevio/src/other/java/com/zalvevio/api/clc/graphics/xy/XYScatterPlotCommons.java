/*
 * Holds default values for scatter plot options and builds the default number format for the
 * default locale.
 */
package com.zalvevio.api.clc.graphics.xy;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;

public class XYScatterPlotCommons {

    /*
     * Defaults.
     */
    public static final boolean DEFAULT_DRAW_X_EQUALS_Y_AXIS = true;
    public static final boolean DEFAULT_DRAW_PEARSON_CORRELATION = true;
    public static final Color DEFAULT_DOT_COLOR = Color.BLUE;

    /**
     * Fixes output to exactly two fraction digits, e.g. 0.5 becomes "0.50" and 0.12345 becomes
     * "0.12" under an English default locale.
     */
    public static NumberFormat getDefaultFormatter() {
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        return formatter;
    }

}
