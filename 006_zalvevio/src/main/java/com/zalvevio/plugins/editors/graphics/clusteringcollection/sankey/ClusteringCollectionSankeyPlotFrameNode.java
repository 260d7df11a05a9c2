/*
 * Builds a ClusteringCollectionSankeyPlotContentNode as its content node, which in turn creates
 * the clustering flows node. The environment is passed down and cast at each level.
 */
package com.zalvevio.plugins.editors.graphics.clusteringcollection.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotContentNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotDrawingEnvironment;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFrameNode;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotLayout;

public class ClusteringCollectionSankeyPlotFrameNode extends SankeyPlotFrameNode {

    public ClusteringCollectionSankeyPlotFrameNode(ClusteringCollectionSankeyPlotDrawingEnvironment environment) {
        super(environment);
    }

    @Override
    protected SankeyPlotContentNode createContentNode(SankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        return new ClusteringCollectionSankeyPlotContentNode((ClusteringCollectionSankeyPlotDrawingEnvironment) environment, layout);
    }

}
