/*
 * Every legend has a title, "Legend" by default, and a DISCRETE or CONTINUOUS type.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

public interface PlotColorLegend {


    public static final LegendText DEFAULT_TITLE = LegendText.of("Legend");

    public static enum LegendType {
        DISCRETE,
        CONTINUOUS
    }

    LegendText getTitle();
    LegendType getType();
}
