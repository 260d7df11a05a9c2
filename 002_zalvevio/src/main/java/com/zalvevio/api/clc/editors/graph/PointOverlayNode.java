/*
 * Combines tooltips from several point nodes into one. On each mouse move, every node's getIndex
 * picks its nearest point closer than 8 units, and the tooltips of all nodes that found one are
 * joined line by line.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Shows a combined tool tip for the points of several point nodes.
 */
public class PointOverlayNode extends ChildDrawingNode {
    public PointOverlayNode(final List<PointNode> nodes, final DrawingContext drawingContext) {
        super();
        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseExited(MouseEvent mouseEvent) {
                drawingContext.removeToolTip(this);
            }

            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                ClcMouseEvent crme = (ClcMouseEvent) mouseEvent;
                double mousex = crme.getDoubleX(), mousey = crme.getDoubleY();
                StringBuffer result = new StringBuffer();
                for (PointNode node : nodes) {
                    int index = node.getIndex(mousex, mousey);
                    // Lines follow the order of the node list, and each line ends with the
                    // platform line separator.
                    if (index > -1) {
                        result.append(node.getToolTip(index))
                                .append(Platform.getLineSeparator());
                    }
                }
                if (result.length() > 0) {
                    // Placed 10 pixels right of and 25 above the cursor; when no node found a
                    // point, the tooltip is removed.
                    drawingContext.setToolTip(this, mouseEvent.getX() + 10, mouseEvent.getY() - 25, result.toString());
                } else {
                    drawingContext.removeToolTip(this);
                }
            }
        });
    }



}
