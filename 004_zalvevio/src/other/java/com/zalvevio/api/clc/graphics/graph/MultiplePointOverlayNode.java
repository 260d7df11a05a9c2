/*
 * Shows one tooltip listing every dot, across all given point nodes, within hit distance of the
 * mouse. On each move it asks every node for getMultipleIndices and appends each dot's tooltip on
 * its own line. The tooltip sits 10 right of and 25 above the pointer, and it is removed when
 * nothing is hit or the mouse leaves.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public class MultiplePointOverlayNode extends ChildDrawingNode {

	public MultiplePointOverlayNode(final List<PointNode> pointNodes,
			final ToolTipCallback toolTipCallback) {
		addMouseInputListener(new MouseInputAdapter() {

			@Override
			public void mouseExited(MouseEvent event) {
				// This adapter is the same owner later passed to setToolTip.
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
					List<Integer> multipleIndices = node.getMultipleIndices(x, y);
					if (multipleIndices != null && !multipleIndices.isEmpty()) {
						for (Integer index2 : multipleIndices) {
							if (index2 > -1) {
								sb.append(node.getToolTip(index2)).append(
										Platform.getLineSeparator());
							}
						}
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
