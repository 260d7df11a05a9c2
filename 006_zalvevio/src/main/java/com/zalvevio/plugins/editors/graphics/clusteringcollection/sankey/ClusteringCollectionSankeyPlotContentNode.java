/*
 * Plugs the clustering-collection flows node into the generic Sankey content node.
 */
package com.zalvevio.plugins.editors.graphics.clusteringcollection.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContentNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotDrawingEnvironment;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowsNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotLayout;

public class ClusteringCollectionSankeyPlotContentNode extends SankeyPlotContentNode {

    public ClusteringCollectionSankeyPlotContentNode(ClusteringCollectionSankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        super(environment, layout);
    }

    @Override
    protected SankeyPlotFlowsNode createFlowsNode(SankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        // Casts the environment, so it must implement
        // ClusteringCollectionSankeyPlotDrawingEnvironment or a ClassCastException follows.
        return new ClusteringCollectionSankeyFlowsNode((ClusteringCollectionSankeyPlotDrawingEnvironment) environment, layout);
    }
}
