/*
 * NodeMouseListenerProvider for use without mouse input. It returns null instead of a parent mouse
 * listener or a drop target listener, and it refuses to create reposted events.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.event.MouseInputListener;

public class HeadlessNodeMouseListenerProvider implements NodeMouseListenerProvider
{
	@Override
	public MouseInputListener createParentMouseListener( final AbstractDrawingNode parent, final List<ChildDrawingNode> children,
	                                                     final List<MouseListener> mouseListeners,
	                                                     final List<MouseInputListener> mouseInputListeners,
	                                                     final List<MouseWheelListener> mouseWheelListeners )
	{
		// Null means no listener is created; the children and the listener lists passed in are
		// ignored.
		return null;
	}

	
	@Override
	public DropTargetListener createDropTargetListener( final AbstractDrawingNode parent, final List<ChildDrawingNode> children, final List<DropTargetListener> dropTargetListeners )
	{
		return null;
	}

	
	@Override
	public MouseEvent createRepostMouseEvent( final MouseEvent event )
	{
		// Every call fails with UnsupportedOperationException instead of producing an event.
		throw new UnsupportedOperationException( "Did not expect this to be called" );
	}
}
