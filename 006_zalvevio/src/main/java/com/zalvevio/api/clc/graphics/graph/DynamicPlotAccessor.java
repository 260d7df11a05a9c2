/*
 * A plot accessor that accepts and drops PlotListener registrations for change notification.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.PlotListener;

public interface DynamicPlotAccessor extends PlotAccessor {
    public void addPlotListener(PlotListener listener);
    public void removePlotListener(PlotListener listener);
}
