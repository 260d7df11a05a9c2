/*
 * Builds the top drawing node of a Sankey plot, holding one layout shared with its children. It
 * adds the stack-titles node and creates the content node through an overridable factory. Sizing
 * spans the title area above zero and the content below it.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public class SankeyPlotFrameNode extends RootDrawingNode {

    private final SankeyPlotLayout layout = new SankeyPlotLayout();

    private final SankeyPlotContentNode contentNode;

    public SankeyPlotFrameNode(final SankeyPlotDrawingEnvironment environment) {

        // Children in correct order
        addChild(new SankeyPlotStackTitlesNode(environment, layout));

        contentNode = createContentNode(environment, layout);

    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected SankeyPlotContentNode createContentNode(final SankeyPlotDrawingEnvironment environment, final SankeyPlotLayout layout) {
        return new SankeyPlotContentNode(environment, layout);
    }



    @Override
    protected void validateShapes() {
        super.validateShapes();
    }

    @Override
    public void setSize() {
        // The vertical range runs from minus the title area height down to the content height. For
        // example, titles 30 high and content 600 high give −30 to 600.
        setSize(0.0, layout.getVisibleWidth(), -layout.getTitleAreaHeight(), layout.getContentHeight());
        contentNode.setSize();
    }


    /**
     * Stores the width in the layout, then recomputes this node's size and the content node's
     * size.
     */
    public void setVisibleWidth(final double visibleWidth) {
        layout.setVisibleWidth(visibleWidth);
        setSize();
    }


    // --- Delegating to layout ---


    public double getContentHeight() {
        return layout.getContentHeight();
    }

    public double getScaledContentHeight() {
        return scaleY * getContentHeight();
    }


    // --- For now also access children ---
    public SankeyPlotLayout getLayout() {
        return layout;
    }

    public SankeyPlotContentNode getContentNode() {
        return contentNode;
    }


    public double getNonScaleableHeight() {
        return layout.getTitleAreaHeight();
    }

}
