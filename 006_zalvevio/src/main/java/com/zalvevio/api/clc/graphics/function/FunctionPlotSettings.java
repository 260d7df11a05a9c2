/*
 * Adds a histogram switch to PlotSettings, which stays off unless an implementation overrides it.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.graphics.graph.PlotSettings;

public interface FunctionPlotSettings extends PlotSettings {
    default boolean isShowAsHistogram() {
        return false;
    }
}
