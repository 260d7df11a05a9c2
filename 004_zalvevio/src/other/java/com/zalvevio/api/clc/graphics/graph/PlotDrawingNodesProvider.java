/*
 * Declares a source of root drawing nodes built for a given plot.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public interface PlotDrawingNodesProvider {
	public RootDrawingNode[] getGraphics(Plot plot);
}
