/*
 * Shows one combined tooltip for all points under the mouse across the given point nodes. On each
 * move it asks every PointNode for its indices at the mouse position and collects their non-blank
 * tooltips one per line. It shows them near the cursor and removes the tooltip when nothing
 * matches or the mouse leaves.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang3.StringUtils;

public class MultiplePointOverlayNode extends ChildDrawingNode {

    public MultiplePointOverlayNode(final List<PointNode> nodes, final ToolTipCallback toolTipCallback) {
        super();

        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Here this is the listener adapter, the same key used when setting the tooltip.
                toolTipCallback.removeToolTip(this);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                final RelativeMousePosition position = toolTipCallback.getMousePosition(e);

                final double x = position.getX();
                final double y = position.getY();

                StringBuffer sb = new StringBuffer();
                int closest = -1;
                for (final PointNode pn : nodes) {
                    final List<Integer> closestIndices = pn.getMultipleIndices(x, y);

                    if (closestIndices != null && !closestIndices.isEmpty()) {
                        for (final Integer i : closestIndices) {
                            closest = i;
                            if (closest > -1) {
                                final String toolTip = pn.getToolTip(i);

                                // Each kept tooltip is followed by a line separator, including the
                                // last one.
                                if(StringUtils.isNotBlank(toolTip)) {
                                    sb.append(toolTip).append(Platform.getLineSeparator());
                                }
                            }
                        }
                    }
                }

                if(sb.length() > 0) {
                    // The tooltip is placed 10 right of and 25 above the mouse event position.
                    toolTipCallback.setToolTip(this, e.getX() + 10, e.getY() - 25, sb.toString());
                } else {
                    toolTipCallback.removeToolTip(this);
                }
            }
        });
    }
}
