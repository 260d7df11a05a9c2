package com.zalvevio.api.structure.viewer.editors;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A scroll pane that handles mouse wheel events itself only while its vertical scrollbar is showing;
 * otherwise the events are passed on to the parent component.
 */
public class DispatchWheelEventScrollPane extends JScrollPane
{

	private static final long serialVersionUID = 1L;

	public DispatchWheelEventScrollPane(Component component)
	{
		super(component);
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e)
	{
		// A scrollbar that exists but is hidden counts as absent, so the wheel event goes to the
		// parent.
		if (getVerticalScrollBar() != null && getVerticalScrollBar().isShowing())
		{
			super.processMouseWheelEvent(e);
		}
		else if (getParent() != null)
		{
			// The event is converted into the parent's coordinate space before the parent receives
			// it.
			getParent().dispatchEvent(SwingUtilities.convertMouseEvent(this, e, getParent()));
		}
	}
}
