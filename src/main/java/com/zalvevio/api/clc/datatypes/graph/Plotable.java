package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A data object that can be shown as one or more kinds of plot; PlotManager knows which plot
 * types each kind of plotable supports.
 */
public interface Plotable extends ClcObject {

    /**
     * @return a plot of the given type for this object
     * @throws IllegalArgumentException when this object cannot be shown as that type of plot
     */
    <P extends Plot> P getPlot(Class<P> plotType) throws IllegalArgumentException;
}
