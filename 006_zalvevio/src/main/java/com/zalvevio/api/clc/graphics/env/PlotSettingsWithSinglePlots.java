/*
 * Gives access to a single plot's settings by its plot index.
 */
package com.zalvevio.api.clc.graphics.env;

import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;

public interface PlotSettingsWithSinglePlots {
    public SinglePlotSetting getSinglePlotSetting(int plotIndex);
}
