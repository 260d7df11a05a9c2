package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

/**
 * Core renderer of data points for a plot. Assumes that any axis-wide parameters are injected at construction
 * time.
 */
public interface PlotDrawingNodesProvider {


    /**
     * Produce a series of drawing nodes for a provided plot.
     *
     * @param accessor Container holding actual data.
     * @return  The list of nodes. Never null --- maybe empty.
     */
    RootDrawingNode[] getGraphics(PlotAccessor accessor);
}
