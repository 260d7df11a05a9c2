/*
 * Supplies the workbench's listener implementations. The parent-node mouse listener and the
 * drop-target listener are both built from the node, its nearby children and the extra listener
 * lists passed in. It also builds a copy of the latest mouse event for reposting, which keeps the
 * double-precision coordinates.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.event.MouseInputListener;

//provide mouse listeners for workbench elements
public class WorkbenchNodeMouseListenerProvider implements NodeMouseListenerProvider {
	@Override
	public MouseInputListener createParentMouseListener(final AbstractDrawingNode parentNode, List<ChildDrawingNode> closeChildren,
														List<MouseListener> mouseListeners, List<MouseInputListener> mouseInputListeners,
														List<MouseWheelListener> mouseWheelListeners) {
		return new NodeMouseListener(parentNode, closeChildren, mouseListeners, mouseInputListeners, mouseWheelListeners);
	}

	@Override
	public DropTargetListener createDropTargetListener(final AbstractDrawingNode parentNode, List<ChildDrawingNode> closeChildren,
													   List<DropTargetListener> dropTargetListeners) {
		return new NodeDropTargetListener(parentNode,closeChildren,dropTargetListeners);
	}

	@Override
	public MouseEvent createRepostMouseEvent(MouseEvent latestMouseEvent) {
		// The latest event must be a ClcMouseEvent; any other type throws ClassCastException here.
		final ClcMouseEvent oldClcEvent = (ClcMouseEvent) latestMouseEvent;
		// The copy keeps the source component, id, time and integer x and y, but sets modifiers
		// and click count to 0 and popup trigger to false, so it carries no button or key state.
		final MouseEvent newEvent = new MouseEvent(latestMouseEvent.getComponent(), latestMouseEvent.getID(), latestMouseEvent.getWhen(), 0, latestMouseEvent.getX(), latestMouseEvent.getY(), 0, false);
		// The double coordinates are carried over so the reposted event keeps the sub-pixel
		// position.
		final ClcMouseEvent newMovedEvent = new ClcMouseEvent(newEvent,(oldClcEvent).getDoubleX(),(oldClcEvent).getDoubleY());
		return newMovedEvent;
	}
}
