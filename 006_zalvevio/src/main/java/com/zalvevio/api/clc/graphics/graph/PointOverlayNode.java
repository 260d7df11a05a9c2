/*
 * Builds a node whose behaviour is a mouse listener. On each move it asks every point node for a
 * point under the mouse and joins their tool tips into one. The tip is removed when nothing is hit
 * or the mouse leaves.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Overlay node showing tool tips for the plot points under the mouse.
 * 
 */
public class PointOverlayNode extends ChildDrawingNode {

    public PointOverlayNode(final List<PointNode> nodes,final ToolTipCallback toolTipCallback) {

        MouseInputListener mouseInputListener = new MouseInputAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                toolTipCallback.removeToolTip(this);
            }

            @Override
            public void mouseMoved(MouseEvent e) {

                // The hit test uses the callback's position, whereas the tip is placed from the
                // event's own pixel coordinates.
                RelativeMousePosition position = toolTipCallback.getMousePosition(e);

                double x = position.getX();

                double y = position.getY();

                StringBuffer sb = new StringBuffer();

                for (PointNode node: nodes) {

                    // A negative index means this node has no point at the mouse; each hit adds
                    // one line, so overlapping series give a multi-line tip.
                    int closest = node.getIndex(x, y);

                    if (closest > -1) {
                        sb.append(node.getToolTip(closest)).append(Platform.getLineSeparator());
                    }


                }

                if (sb.length() > 0)  {
                    // Places the tip 10 pixels right of and 25 pixels above the cursor in Swing
                    // screen coordinates.
                    toolTipCallback.setToolTip(this, e.getX() + 10, e.getY() - 25, sb.toString());
                } else {
                    toolTipCallback.removeToolTip(this);
                }

            }
        };

        addMouseInputListener(mouseInputListener);
    }
}
