package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.HighlightListener;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This is a {@link MouseInputAdapter} that can be used to detect dragging the mouse
 * to a given number of predetermined, scalable positions of an {@link AbstractDrawingNode}.
 * While dragging, the position closest to the mouse is chosen, with a small preference
 * for the current position.
 */
public abstract class PositionMouseDragger extends MouseInputAdapter implements HighlightListener
{

	/**
	 * Subtracted from the current position's distance, so the choice switches only when another
	 * position is more than 2 units closer. This stops flickering near the midpoint between two
	 * positions.
	 */
	private static final double SLACK = 2.0D;
	private AbstractDrawingNode node;
	private double offsetX;
	private double offsetY;
	/**
	 * Must be set before any drag or setPosition call, since both index into it without a null
	 * check.
	 */
	protected ScalablePosition[] positions = null;
	/**
	 * -1 means no position has been chosen yet.
	 */
	private int currentPosition = -1;
	private boolean nodeIsListener;
	private boolean isActive = false;

	public PositionMouseDragger(final GraphicsEditor editor, final AbstractDrawingNode node)
	{
		this(editor, node, true);
	}

	public PositionMouseDragger(final GraphicsEditor editor, final AbstractDrawingNode node, final boolean nodeIsListener)
	{
		this.node = node;
		this.nodeIsListener = nodeIsListener;
	}

	public void setPositions(final ScalablePosition[] newPositions)
	{
		this.positions = newPositions;
		// Re-applies the current index to the new array, so that index must also be valid there.
		if (currentPosition != -1)
		{
			setPosition(currentPosition);
		}
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		// A right press cancels any active drag.
		if (SwingUtilities.isRightMouseButton(e))
		{
			isActive = false;
			return;
		}
		if (!isActive(e))
		{
			isActive = false;
			return;
		}
		// Events are assumed to be ClcMouseEvent instances; any other event fails the cast.
		final double x = ((ClcMouseEvent) e).getDoubleX();
		final double y = ((ClcMouseEvent) e).getDoubleY();
		// Stores where the node was grabbed, so that positions are compared with the node's origin
		// rather than with the mouse pointer.
		offsetX = x - node.getFullOffsetX();
		offsetY = y - node.getFullOffsetY();
		this.isActive = positionStart(x, y);
	}

	/** Should return <code>true</code> if the mouse interaction described by {@code e}
	 * should be handled, i.e. if the object this mouse event is linked to has "focus".
	 *
	 * @param e a mouse event.
	 * @return <code>true</code> if {@code e} is targeting this object.
	 */
	protected abstract boolean isActive(MouseEvent e);

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		if (!isActive)
		{
			return;
		}
		final double x = ((ClcMouseEvent) e).getDoubleX();
		final double y = ((ClcMouseEvent) e).getDoubleY();
		final double nodeScaleX = node.getScaleX();
		final double nodeScaleY = node.getScaleY();
		double leastDistance = Double.MAX_VALUE;
		// Starting from the current index means an empty positions array leaves the selection
		// unchanged.
		int bestPosition = currentPosition;
		for (int i = 0; i < (positions.length); i++)
		{
			double distance = positions[i].getDistance(x - offsetX, y - offsetY, nodeScaleX, nodeScaleY);
			if (i == currentPosition)
			{
				distance -= PositionMouseDragger.SLACK;
			}
			if (distance < leastDistance)
			{
				leastDistance = distance;
				bestPosition = i;
			}
		}
		// With no positions and no current position, bestPosition stays -1 and nothing happens.
		if ((bestPosition != -1) && (bestPosition != currentPosition))
		{
			final int oldPosition = currentPosition;
			// The position is set before positionChanged is called, so subclasses already see the
			// new offsets and getPosition returns the new index.
			setPosition(bestPosition);
			positionChanged(e, oldPosition, bestPosition);
		}
	}

	/** Called when the mouse button is pressed on an object for which {@link #isActive} returned <code>true</code>.
	 * Subclasses can override to decide whether dragging should start.
	 *
	 * @param x the x coordinate of the mouse press.
	 * @param y the y coordinate of the mouse press.
	 * @return <code>true</code> if the dragging should proceed, otherwise <code>false</code>.
	 */
	protected boolean positionStart(final double x, final double y)
	{
		return true;
	}

	/** Called when the mouse position changed and the new position is valid for this object.
	 * Subclasses can override to support custom update operations on the new position.
	 *
	 * @param e the mouse event that prompted the change.
	 * @param oldPos the old position of this position dragger instance.
	 * @param newPos the new position of this position dragger instance.
	 */
	protected void positionChanged(final MouseEvent e, final int oldPos, final int newPos)
	{
	}

	/** Called when a valid position dragging has stopped. */
	protected void positionEnd()
	{
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		if (!isActive)
		{
			return;
		}
		// positionEnd fires only for a drag that positionStart accepted.
		positionEnd();
		this.isActive = false;
	}

	public void setPosition(final int pos)
	{
		// When nodeIsListener is false, the node is not moved and only the index is tracked.
		if (nodeIsListener)
		{
			final double scaleX = node.getScaleX();
			final double scaleY = node.getScaleY();
			// The offset is rebased by the node's jump before setOffset runs. Reading the node's
			// full offset after the move would yield a zero shift.
			offsetX += node.getFullOffsetX() - positions[pos].getFullX(scaleX);
			offsetY += node.getFullOffsetY() - positions[pos].getFullY(scaleY);
			// The fixed and scalable parts are set separately, so the node keeps scaling with
			// zoom.
			node.setOffset(positions[pos].getFixedX(), positions[pos].getFixedY());
			node.setScalableOffset(positions[pos].getScalableX(), positions[pos].getScalableY());
		}
		currentPosition = pos;
	}

	public int getPosition()
	{
		return currentPosition;
	}
}
