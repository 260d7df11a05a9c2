package com.zalvevio.api.clc.graphics.xy;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

/**
 * Plot accessor
 */
public interface XYScatterPlotAccessor extends PlotAccessor {

    /**
     * Get the name of each data point
     * @return Array of names
     */
    public abstract String[] getDataPointNames();
}
