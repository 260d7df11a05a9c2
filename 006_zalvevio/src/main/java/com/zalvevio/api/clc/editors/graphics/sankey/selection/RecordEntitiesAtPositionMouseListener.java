/*
 * Keeps the Sankey entities under the pointer up to date on every mouse move, so other code can
 * ask what lies at the last position without running its own hit test.
 */
package com.zalvevio.api.clc.editors.graphics.sankey.selection;

import com.zalvevio.api.clc.graphics.graph.RelativeMousePosition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotEntitiesAtPosition;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowsNode;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * MouseListener that records the SankeyPlotEntitiesAtPosition at the last mouse position.
 */
public class RecordEntitiesAtPositionMouseListener extends MouseInputAdapter {
    private final SankeyPlotFlowsNode flowsNode;

    /**
     * Null until the first mouseMoved call; drags and clicks do not update it.
     */
    private SankeyPlotEntitiesAtPosition entitiesAtLastPosition;

    public RecordEntitiesAtPositionMouseListener(SankeyPlotFlowsNode flowsNode) {
        this.flowsNode = flowsNode;
    }

    public SankeyPlotEntitiesAtPosition getEntitiesAtLastPosition() {
        return entitiesAtLastPosition;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        RelativeMousePosition mousePosition = RelativeMousePosition.fromMouseEvent(e);
        // Coordinates come from RelativeMousePosition and go to the flows node hit test as
        // doubles.
        double x = mousePosition.getX();
        double y = mousePosition.getY();
        entitiesAtLastPosition = flowsNode.getAtPosition(x, y);
    }
}
