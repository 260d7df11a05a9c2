/*
 * Turns a DotPlot into drawable root nodes, passing along the environment it was built with.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;

public class DotPlotDrawingNodesProvider {
    private final DotPlotDrawingNodesProviderEnvironment environment;

    public DotPlotDrawingNodesProvider(DotPlotDrawingNodesProviderEnvironment environment) {
        this.environment = environment;
    }


    /**
     * Builds a new root node on every call, with stretching turned off, and returns it as the only
     * element of the array.
     */
    public RootDrawingNode[] getGraphics(DotPlot dotPlot) {
        final DotPlotRootNode node = new DotPlotRootNode(dotPlot, environment);
        node.setAcceptsStretching(false);
        return new RootDrawingNode[]{node};
    }

    public interface DotPlotDrawingNodesProviderEnvironment extends DotPlotRootNode.DotPlotRootNodeEnvironment {
    }
}
