/*
 * Adds a lookup of each series' composite settings, such as its plot type, by series index.
 */
package com.zalvevio.api.clc.graphics.composite;

import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

public interface CompositePlotAccessor extends PlotAccessor {
    public CompositePlotSeriesSetting getSeriesSetting(int seriesIndex);
}
