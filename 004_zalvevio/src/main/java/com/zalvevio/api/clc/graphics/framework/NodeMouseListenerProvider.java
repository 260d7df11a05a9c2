/*
 * Factory for the input handling of a drawing node. It builds the mouse listener and the drop
 * target listener for a parent node from its children and the listener lists registered with it.
 * It also builds a reposted copy of a mouse event.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.event.MouseInputListener;

public interface NodeMouseListenerProvider
{
	public MouseInputListener createParentMouseListener( AbstractDrawingNode parent, List<ChildDrawingNode> children,
	                                                     List<MouseListener> mouseListeners,
	                                                     List<MouseInputListener> mouseInputListeners,
	                                                     List<MouseWheelListener> mouseWheelListeners );

	public DropTargetListener createDropTargetListener( AbstractDrawingNode parent, List<ChildDrawingNode> children, List<DropTargetListener> dropTargetListeners );

	public MouseEvent createRepostMouseEvent( MouseEvent orgEvent );
}
