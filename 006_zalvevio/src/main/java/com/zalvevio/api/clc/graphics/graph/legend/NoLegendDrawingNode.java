package com.zalvevio.api.clc.graphics.graph.legend;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

/**
 * Put in place of a LegendContainer when a drawing shows no legend.
 */
public class NoLegendDrawingNode extends ChildDrawingNode {
    // Place holder for no legend drawing
}
