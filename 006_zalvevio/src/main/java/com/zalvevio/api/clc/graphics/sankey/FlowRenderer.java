/*
 * Contract for drawing Sankey plots: a prepare step taking an accessor, per-element weight
 * queries, and drawing one element at a time with a shared renderer state.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.awt.Graphics2D;

public interface FlowRenderer {
    void prepareRender(SankeyPlotAccessor accessor);

    double getMinNonZeroWeight();

    double getElementWeight(int stackIndex, int elementIndex);

    void drawElementAndRecordFlowsTo(Graphics2D graphics, int stackIndex, int elementIndex, FlowRendererState state);
}
