/*
 * Shows delayed tooltips for an editor in response to mouse events. A subclass maps a position to
 * an EditorTooltippable, and mouseMoved arms a one-shot timer that shows that element's tooltip
 * after SHOW_TOOLTIP_DELAY milliseconds, at the screen point of the last move. Moving onto nothing
 * clears the tooltip at once. On exit, a subclass can keep the tooltip by reporting the pointer as
 * close. A repeating timer then polls the global mouse position and clears the tooltip once the
 * pointer is more than 5 pixels, on either axis, from where it left. The current element and event
 * fields carry the pending tooltip from mouseMoved to the timer callbacks.
 */
package com.zalvevio.api.clc.editors.tooltip;

import com.zalvevio.api.clc.graphics.graph.RelativeMousePosition;
import com.zalvevio.api.free.editors.framework.AbstractEditor;
import com.zalvevio.api.free.gui.mouse.MousePositionGetter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public abstract class EditorTooltipMouseListener extends MouseInputAdapter
{
	public static final int SHOW_TOOLTIP_DELAY = 1000;
	public static final int HIDE_TOOLTIP_DELAY = 1000;

	private final EditorTooltipHandler tooltipHandler;
	private final Timer tooltipTimer;

	private final Timer hideTooltipTimer;

	private MousePositionSnapshot positionSnapshot;

	private EditorTooltippable currentTooltippable;
	private MouseEvent currentMouseEvent;

	public EditorTooltipMouseListener( final EditorTooltipHandler tooltipHandler )
	{
		this.tooltipHandler = tooltipHandler;

		// This timer fires once. Because mouseMoved restarts it on every move over an element, the
		// tooltip appears only after the pointer has rested for the full delay.
		tooltipTimer = new Timer( SHOW_TOOLTIP_DELAY, new ShowTooltipActionListener() );
		tooltipTimer.setRepeats( false );

		hideTooltipTimer = new Timer( HIDE_TOOLTIP_DELAY, new HideTooltipActionListener() );
		// This timer repeats so the pointer is polled once per delay period for as long as it
		// lingers outside. Only HideTooltipActionListener stops it, or a later mouseMoved over an
		// element.
		hideTooltipTimer.setRepeats( true );
	}

	public EditorTooltipMouseListener( final AbstractEditor editor )
	{
		this( new EditorTooltipHandler( editor ) );
	}

	/**
	 * This method should return true if the mouse is close enough to a tool-tippable to keep showing/refreshing the tool-tip.
	 * The default implementation returns false, meaning the tool-tip will disappear as soon as the mouse leaves the component.
	 * @param mouseX the x-position that is <em>outside</em> the component.
	 * @param mouseY the y-position that is <em>outside</em> the component.
	 */
	protected boolean isCloseToToolTippable( double mouseX, double mouseY )
	{
		return false;
	}

	protected abstract EditorTooltippable getTooltippable( double mouseX, double mouseY );

	@Override
	public void mouseExited( final MouseEvent e )
	{
		RelativeMousePosition position = RelativeMousePosition.fromMouseEvent( e );
		final double x = position.getX();
		final double y = position.getY();

		if ( isCloseToToolTippable( x, y ) )
		{
			// Records where the pointer left the component, so each hide-timer tick can measure
			// how far it has moved since.
			positionSnapshot = new MousePositionSnapshot();
			hideTooltipTimer.restart();
		}
		else
		{
			clearTooltip();
		}
	}

	@Override
	public void mouseMoved( final MouseEvent e )
	{
		RelativeMousePosition position = RelativeMousePosition.fromMouseEvent( e );
		final double x = position.getX();
		final double y = position.getY();

		EditorTooltippable tooltippable = getTooltippable( x, y );

		if ( tooltippable != null )
		{
			// Clears any tooltip that is already shown, so moving to a new element never leaves
			// the old text on screen while the new delay runs.
			clearTooltip();

			this.currentTooltippable = tooltippable;
			this.currentMouseEvent = e;
			positionSnapshot = null;

			hideTooltipTimer.stop();
			tooltipTimer.restart();
		}
		else
		{
			clearTooltip();
		}
	}

	private void clearTooltip()
	{
		tooltipTimer.stop();

		currentTooltippable = null;
		currentMouseEvent = null;

		tooltipHandler.clearTooltip();
	}

	private void showTooltip()
	{
		if ( currentTooltippable == null )
		{
			return;
		}

		final String tooltip = currentTooltippable.getTooltip();

		if ( tooltip != null )
		{
			// The event is non-null here because it is set and cleared together with
			// currentTooltippable. It is the event of the last move, so the tooltip appears where
			// the pointer was when the timer was armed.
			final Point onScreen = currentMouseEvent.getLocationOnScreen();
			tooltipHandler.showTooltip( tooltip, onScreen );
		}
		else
		{
			clearTooltip();
		}
	}

	public void cleanup()
	{
		tooltipTimer.stop();
	}

	private class ShowTooltipActionListener implements ActionListener
	{
		@Override
		public void actionPerformed( final ActionEvent e )
		{
			showTooltip();
		}
	}

	private class HideTooltipActionListener implements ActionListener
	{
		@Override
		public void actionPerformed( final ActionEvent e )
		{
			// Reads the field once into a local, so a null that mouseMoved writes between the
			// check and the call cannot be dereferenced.
			MousePositionSnapshot avoidConcurrentClearing = positionSnapshot;
			if ( avoidConcurrentClearing != null )
			{
				if ( !avoidConcurrentClearing.isCurrentlyCloseToSnapshot() )
				{
					clearTooltip();
					hideTooltipTimer.stop();
				}
			}
			else
			{
				// No snapshot means mouseMoved found an element after the exit, so polling stops
				// and the tooltip is left alone.
				hideTooltipTimer.stop();
			}
		}
	}

	private static class MousePositionSnapshot
	{
		private static final double DISTANCE_THRESHOLD = 5;

		private final double x;
		private final double y;

		public MousePositionSnapshot()
		{
			Point point = MousePositionGetter.getMousePosition();
			x = point.getX();
			y = point.getY();
		}

		public boolean isCurrentlyCloseToSnapshot()
		{
			Point point = MousePositionGetter.getMousePosition();
			final double curX = point.getX();
			final double curY = point.getY();

			// Both axes must be within 5 pixels. A pointer that left at (100,100) and is now at
			// (104,97) still counts as close; at (106,100) it does not.
			return ( ( Math.abs( curX - x ) <= DISTANCE_THRESHOLD ) && ( Math.abs( curY - y ) <= DISTANCE_THRESHOLD ) );
		}
	}
}
