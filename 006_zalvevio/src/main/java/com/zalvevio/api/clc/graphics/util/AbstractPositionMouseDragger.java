/*
 * Snaps a drawing node to the nearest of a set of positions while the user drags it with a
 * non-right mouse button. On press it records where the pointer grabbed the node relative to the
 * node's full offset. On each drag it measures every position against the pointer minus that grab
 * offset, and it moves the node when another position wins. Subclasses decide via isActive which
 * presses start a drag, and hook positionStart, positionChanged and positionEnd. Events are cast
 * to ClcMouseEvent, so only such events may reach these handlers.
 */
package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public abstract class AbstractPositionMouseDragger extends MouseInputAdapter implements PositionMouseDragger {
	
	/**
	 * Gives the current position a head start: its distance is reduced by 2 before comparing. For
	 * example, a current distance of 5 counts as 3, so a rival at 3.5 does not take over. This
	 * stops the node flickering between two nearly equal positions.
	 */
	private static final double SLACK = 2.0;
	
	private AbstractDrawingNode node;
	private double offsetX;
	private double offsetY;
	protected ScalablePosition[] positions = null;
	private int currentPosition = -1;
	private boolean nodeIsListener;
	
	public AbstractPositionMouseDragger(GraphicsEditor editor, AbstractDrawingNode node) {
		this(editor, node, true);
	}
	
	public AbstractPositionMouseDragger(GraphicsEditor editor, AbstractDrawingNode node, boolean nodeIsListener) {
		this.node = node;
		this.nodeIsListener = nodeIsListener;
	}
	
	/**
	 * Re-applies the current index against the new array, so that index must exist in it.
	 */
	public void setPositions(ScalablePosition[] positions) {
		this.positions = positions;
		if (currentPosition != -1) {
			setPosition(currentPosition);
		}
	}

	public void mousePressed(MouseEvent event) {
		if (SwingUtilities.isRightMouseButton(event)) {
			isActive = false;
			return;
		}
		if (!isActive(event)) {
			isActive = false;
			return;
		}
		double x = ((ClcMouseEvent)event).getDoubleX();
		double y = ((ClcMouseEvent)event).getDoubleY();
		// The grab offset lets the node follow the pointer from where it was grabbed rather than
		// jumping its origin to the pointer.
		offsetX = x - node.getFullOffsetX();
		offsetY = y - node.getFullOffsetY();
		// A false return from positionStart leaves the drag inactive, so later drags and the
		// release are ignored.
		isActive = positionStart(x, y);
	}
	
	protected abstract boolean isActive(MouseEvent event);
	
	private boolean isActive = false;
	
	@Override
	public void mouseDragged(MouseEvent event) {
		if (!isActive) {
			return;
		}
		double x = ((ClcMouseEvent)event).getDoubleX();
		double y = ((ClcMouseEvent)event).getDoubleY();
		double scaleX = node.getScaleX();
		double scaleY = node.getScaleY();
		double minDist = Double.MAX_VALUE;
		// Starts at the current index; with no positions and nothing selected it stays -1 and no
		// change fires.
		int minPosition = currentPosition;
		// Positions must be set before a drag begins.
		for (int i=0; i<positions.length; i++) {
			double dist = positions[i].getDistance(x-offsetX, y-offsetY, scaleX, scaleY);
			if (i == currentPosition) {
				dist -= SLACK;
			}
			if (dist < minDist) {
				minDist = dist;
				minPosition = i;
			}
		}
		if (minPosition != -1 && minPosition != currentPosition) {
			int oldPosition = currentPosition;
			setPosition(minPosition);
			positionChanged(event, oldPosition, minPosition);
		}
	}

	public void mouseReleased(MouseEvent event) {
		if (!isActive) {
			return;
		}
		positionEnd();
		isActive = false;
	}
	
	public void setPosition(int index) {
		// With nodeIsListener false, only the index is recorded and the node is not moved.
		if (nodeIsListener) {
			double scaleX = node.getScaleX();
			double scaleY = node.getScaleY();
			// Shifts the grab offset by the gap between the node's old full offset and the new
			// position's full offset, so later distances are measured from the adjusted reference.
			offsetX += node.getFullOffsetX() - positions[index].getFullX(scaleX);
			offsetY += node.getFullOffsetY() - positions[index].getFullY(scaleY);
			node.setOffset(positions[index].getFixedX(), positions[index].getFixedY());
			node.setScalableOffset(positions[index].getScalableX(), positions[index].getScalableY());
		}
		currentPosition = index;
	}
	
	public int getPosition() {
		return currentPosition;
	}
	
	protected boolean positionStart(double x, double y) {
		return true;
	}
	
	protected void positionChanged(MouseEvent event, int oldPosition, int newPosition) {}
	
	protected void positionEnd() {}
	
}
