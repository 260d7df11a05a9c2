/*
 * Wraps a dot plot accessor in a single dot plot root node and returns it as an array of root
 * drawing nodes, with all settings taken from the given environment.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessor;

public class DotPlotDrawingNodesProvider
{
  private final DotPlotDrawingNodesProviderEnvironment environment;

  public DotPlotDrawingNodesProvider(DotPlotDrawingNodesProviderEnvironment environment)
  {
    this.environment = environment;
  }

  public RootDrawingNode[] getGraphics(DotPlotAccessor dpAccessor)
  {
    DotPlotRootNode dotPlotNode = new DotPlotRootNode(dpAccessor, environment);
    // Turning off stretching makes the dot plot keep its own proportions instead of being
    // stretched to fill the space.
    dotPlotNode.setAcceptsStretching(false);
    RootDrawingNode[] rdns = { dotPlotNode };
    return rdns;
  }

  public interface DotPlotDrawingNodesProviderEnvironment extends DotPlotRootNode.DotPlotRootNodeEnvironment
  {

  }
}
