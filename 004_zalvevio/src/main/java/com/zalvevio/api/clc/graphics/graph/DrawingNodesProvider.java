package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Interface for plugins that add graphics nodes to be shown in graphs.
 */
public interface DrawingNodesProvider {
  /**
   * return an array of drawing nodes to be drawn in a graph for the given CLCObjects
   * The nodes can be rescaled to the dimensions of the graph coordinate system
   * @see com.zalvevio.api.clc.graphics.components.PathNode
   *
   * @param objs the ClcObjects to draw graphics for
   * @return an array of RootDrawingNodes associated with this plugin
   *
   */
  public RootDrawingNode[] getGraphics(ClcObject objs[]);
}
