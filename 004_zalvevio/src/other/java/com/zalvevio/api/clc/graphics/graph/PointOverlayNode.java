/*
 * Shows one tooltip combining, for each given point node, the tooltip of its nearest dot within
 * hit distance of the mouse, one per line. Each node adds at most one line through getIndex. The
 * tooltip sits 10 right of and 25 above the pointer and is removed when no node has a hit or the
 * mouse leaves.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public class PointOverlayNode extends ChildDrawingNode {

	public PointOverlayNode(final List<PointNode> pointNodes,
			final ToolTipCallback toolTipCallback) {
		addMouseInputListener(new MouseInputAdapter() {

			@Override
			public void mouseExited(MouseEvent event) {
				toolTipCallback.removeToolTip(this);
			}

			@Override
			public void mouseMoved(MouseEvent event) {

				RelativeMousePosition pos = toolTipCallback
						.getMousePosition(event);
				double x = pos.getX();
				double y = pos.getY();
				StringBuffer sb = new StringBuffer();
				int index = -1;
				for (PointNode node : pointNodes) {
					index = node.getIndex(x, y);
					if (index > -1) {
						sb.append(node.getToolTip(index)).append(
								Platform.getLineSeparator());
					}
				}
				if (sb.length() > 0) {
					toolTipCallback.setToolTip(this, event.getX() + 10, event
							.getY() - 25, sb.toString());
				} else {
					toolTipCallback.removeToolTip(this);
				}
			}
		});

	}
}
