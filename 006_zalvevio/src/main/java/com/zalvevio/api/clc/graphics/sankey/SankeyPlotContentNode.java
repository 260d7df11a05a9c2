/*
 * Root drawing node for the plot content. It adds one flows child, created during construction,
 * and sizes itself from the layout.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public class SankeyPlotContentNode extends RootDrawingNode {

    private final SankeyPlotLayout layout;
    private final SankeyPlotFlowsNode flowsNode;
    
    public SankeyPlotContentNode(SankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        this.layout = layout;
        this.flowsNode = createFlowsNode(environment, layout);
        addChild(this.flowsNode);
    }

    /**
     * Called from the constructor before any subclass field initializers run, so an override must
     * not rely on its own fields.
     */
    protected SankeyPlotFlowsNode createFlowsNode(SankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        return new SankeyPlotFlowsNode(environment, layout);
    }
    
    @Override
    protected void validateShapes() {
        super.validateShapes();
    }

    @Override
    public void setSize() {
        // The horizontal extent is 0 to the layout's visible width and the vertical extent is 0 to
        // its content height; both are read again on each call.
        setSize(0, layout.getVisibleWidth(), 0, layout.getContentHeight());
    }

    public SankeyPlotFlowsNode getFlowsNode() {
        return flowsNode;
    }

    @Override
    public boolean isInside(double x, double y) {
        return true;
    }
    
}
