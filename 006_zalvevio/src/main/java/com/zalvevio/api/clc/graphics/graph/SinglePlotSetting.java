package com.zalvevio.api.clc.graphics.graph;

import java.awt.Color;

/**
 * Represents the different settings for a single plot.
 *
 */
public interface SinglePlotSetting {

    /**
     * Gets the color of the plot.
     * This color may be interpreted differently, for example for line plots,
     * both for the line and any markers.
     */
    Color getColor();

    /**
     * Indicates, whether data plot should be hidden from a legend.
     *
     * Defaults to false. Implementations may explicitly hide the plot
     * from the legend by overriding this method.
     *
     * @return True, if the plot should not be included in a legend.
     */
    default boolean isForceHideLegend() {
        // Every plot appears in a legend unless an implementation overrides this to return true.
        return false;
    }

}
