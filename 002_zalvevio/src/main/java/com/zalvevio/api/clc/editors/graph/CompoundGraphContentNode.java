/*
 * Keeps the given list as is and adds each element as a child. Every element must also implement
 * GraphContentInterface, because the forwarding methods cast the raw list to that type.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.util.List;

/**
 * A graph content node that groups several child nodes and passes redraw, axes
 * and origin on to each of them.
 */
public class CompoundGraphContentNode extends ChildDrawingNode implements GraphContentInterface
{

    protected List<ChildDrawingNode> listOfNodes;

    public CompoundGraphContentNode(List<ChildDrawingNode> sidePanelModels)
    {
        listOfNodes = sidePanelModels;
        for (ChildDrawingNode sidePanelModel : listOfNodes)
        {
            addChild(sidePanelModel);
        }
    }

    @Override
    public void redraw()
    {
        // Nodes are redrawn in list order; an element that does not implement the interface throws
        // ClassCastException there, after the earlier nodes have already been redrawn.
        for (GraphContentInterface node: (List<GraphContentInterface>) (List) listOfNodes)
            node.redraw();
    }


    @Override
    public void setAxes(AxisNode axis1, AxisNode axis2)
    {
        for (GraphContentInterface node : (List<GraphContentInterface>) (List) listOfNodes)
        {
            node.setAxes(axis1, axis2);
        }
    }

    @Override
    public void setOrigin(double d, double y1)
    {
        for (GraphContentInterface node : (List<GraphContentInterface>) (List) listOfNodes)
        {
            node.setOrigin(d, y1);
        }
    }
}
