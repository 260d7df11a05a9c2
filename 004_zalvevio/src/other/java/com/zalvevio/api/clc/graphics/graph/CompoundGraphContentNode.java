package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.util.List;

/**
 * A Node that can contain several different graph content nodes
 */
public class CompoundGraphContentNode extends ChildDrawingNode implements GraphContentInterface {

    /**
     * List of nodes contained in the CompoundGraphContentNode.
     */
    protected List<ChildDrawingNode> listOfNodes;

    /**
     * Constructor that will take a ChildDrawingNode list as input
     *
     * @param l ChildDrawingNodes to be contained by the CompoundGraphContentNode
     */
    public CompoundGraphContentNode(List<ChildDrawingNode> l) {
        // The list is kept by reference and every element also becomes a child node.
        listOfNodes = l;
        for (ChildDrawingNode node : listOfNodes) {
            this.addChild(node);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void redraw() {
        // Unchecked cast: every element must implement GraphContentInterface, or iteration throws
        // ClassCastException.
        for (GraphContentInterface g : (List<GraphContentInterface>) (List) listOfNodes) {
            g.redraw();
        }

    }

    /**
     * {@inheritDoc}
     */
    public void setAxes(AxisNode xAxis, AxisNode yAxis) {
        // The same axes are passed to every contained node.
        for (GraphContentInterface g : (List<GraphContentInterface>) (List) listOfNodes) {
            g.setAxes(xAxis, yAxis);
        }

    }

    /**
     * {@inheritDoc}
     */
    public void setOrigin(double originX, double originY) {
        // The same origin is passed to every contained node.
        for (GraphContentInterface g : (List<GraphContentInterface>) (List) listOfNodes) {
            g.setOrigin(originX, originY);
        }
    }
}
