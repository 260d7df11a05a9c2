/*
 * Plot-wide settings plus whether series draw as histogram columns.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.graphics.graph.PlotSettings;

public interface FunctionPlotSettings extends PlotSettings {
    boolean isShowAsHistogram();
}
