/*
 * Turns mouse gestures over a sequence root node into a selection range, with subclasses deciding
 * cursors, interior drag points, how an existing selection is resumed and how each range is
 * applied. Hovering in mouseMoved records the position range and a hover mode. mousePressed uses
 * them to pick a start position and start Y, then begins auto-pan and a simple draw. mouseDragged
 * turns the start and current positions into an alignment range for doEnd, and mouseReleased stops
 * auto-pan and drawing. isActive, set on an accepted press and cleared on release, gates hover,
 * drag and release handling.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.SequenceTypeEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

public abstract class AbstractInteractiveRootNodeSelectionMouseInputListener extends MouseInputAdapter implements RootNodeSelectionMouseInputListener
{
	private final SequenceTypeEditorRootNode rootNode;
	private final SequenceTypeEditor editor;

	private MousePositionRange positionRange;
	private MouseMode mouseMode;
	/**
	 * True between an accepted press and its release; while set, mouseMoved leaves hover state
	 * alone.
	 */
	private boolean isActive = false;
	/**
	 * Anchor of the current selection; it is kept after release so a later shift-press can extend
	 * from it, and it is null until a first press sets it.
	 */
	private ForwardBackwardPosition startPosition = null;
	private double startY = 0.0;

	/**
	 * The last real drag event and the auto-pan offsets seen at that moment, used to rebuild an
	 * event when mouseDragged is called with null.
	 */
	private ClcMouseEvent lastDragEvent;
	private double lastDragMovedX;
	private double lastDragMovedY;

	public AbstractInteractiveRootNodeSelectionMouseInputListener(SequenceTypeEditorRootNode rootNode, SequenceTypeEditor editor)
	{
		this.rootNode = rootNode;
		this.editor = editor;
	}

	@Override
	public final void mouseExited(MouseEvent e)
	{
		// Leaving the component drops the highlight and gives up this listener's mouse mode.
		editor.highlightObject(this, null);
		editor.setMouseMode(this, null);
	}

	@Override
	public final void mouseMoved(MouseEvent event)
	{
		if (isActive) {
			return;
		}

		MouseMode currentMode = editor.getMouseMode();
		// Hover feedback is only worked out in these modes; in any other mode the editor state is
		// left untouched.
		if (!(currentMode == MouseMode.SELECT_MODE ||
				currentMode == MouseMode.DRAG_MODE ||
				currentMode == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE ||
				currentMode == MouseMode.PLATFORM_DEFAULT_MODE)) {
			return;
		}

		positionRange = rootNode.getPositionRangeAt(event);
		if (positionRange == null) {
			editor.highlightObject(this, null);
			editor.setMouseMode(this, null);
			mouseMode = null;
			return;
		}

		// Interior points are checked first, so a point that is both interior and an endpoint gets
		// drag mode and no highlight.
		if (isSelectionInteriorDragPoint(positionRange)) {
			editor.setMouseMode(this, MouseMode.DRAG_MODE);
			mouseMode = MouseMode.DRAG_MODE;
			return;
		}

		Cursor selectionDragCursor = getCursorForSelectionEndDragPoint(positionRange);
		if (selectionDragCursor != null) {
			editor.highlightObject(this, positionRange);
			editor.setMouseMode(this, MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE);
			((AbstractGraphicsEditor) editor).setCursor(selectionDragCursor);
			mouseMode = MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE;
			return;
		}

		editor.highlightObject(this, positionRange);
		editor.setMouseMode(this, null);
		mouseMode = null;
	}

	protected abstract Cursor getCursorForSelectionEndDragPoint(MousePositionRange position);

	protected abstract boolean isSelectionInteriorDragPoint(MousePositionRange position);

	protected abstract StartInfo getStartInfoFromExistingSelection(MousePositionRange positionRange);

	@Override
	public void mousePressed(MouseEvent event)
	{
		// A press that is not a select event leaves isActive false, so the drag and release events
		// that follow are ignored.
		isActive = isSelectEvent(event);
		if (!isActive) {
			return;
		}

		// Reasserts the mode chosen during hover in case the editor's mode changed after the last
		// mouseMoved.
		if (mouseMode != null && editor.getMouseMode() != mouseMode) {
			editor.setMouseMode(this, mouseMode);
		}
		editor.getScrollPane().startAutoPan(event, this, -1);
		event.consume();

		editor.getCanvas().simpleDrawStart();
		// Control or Command adds a new region without clearing; Shift clears and replays the
		// press as a drag from the previous anchor; an endpoint press resumes from the anchor the
		// subclass gives; otherwise a fresh selection starts at the pointer.
		if (Platform.isControlOrCommandDown(event)) {
			startPosition = rootNode.getForwardBackwardPosition(event);
			startY = ((ClcMouseEvent) event).getDoubleY();
			rootNode.addSelectionRegion(startPosition);
		} else if (event.isShiftDown() && startPosition != null) {
			rootNode.clearSelection();
			mouseDragged(event);
		} else if (editor.getMouseMode() == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE && positionRange != null) {

			StartInfo startInfo = getStartInfoFromExistingSelection(positionRange);
			// Without start info the previous anchor stays, although auto-pan and drawing have
			// already begun.
			if (startInfo == null) {
				return;
			}
			startPosition = startInfo.startPosition;
			startY = startInfo.startY;
		} else {
			startPosition = rootNode.getForwardBackwardPosition(event);
			startY = ((ClcMouseEvent) event).getDoubleY();
			rootNode.clearSelection();
		}
	}

	@Override
	public void mouseDragged(MouseEvent event)
	{
		if (!isActive) {
			return;
		}
		boolean isAutoPan = false;

		ClcScrollPane scrollPane = editor.getScrollPane();
		// A null event is taken as an auto-pan tick: the last drag point is shifted by how far the
		// pane has panned since that drag, e.g. last X 100, moved X 30 now and 10 then gives X
		// 120.
		if (event == null) {
			isAutoPan = true;
			event = new ClcMouseEvent(lastDragEvent,
									  lastDragEvent.getDoubleX() + scrollPane.getAutoPanMovedX() - lastDragMovedX,
									  lastDragEvent.getDoubleY() + scrollPane.getAutoPanMovedY() - lastDragMovedY);
		} else {
			// Real drags first update the pane from this event, so the saved offsets match the
			// event kept for later ticks.
			scrollPane.setAutoPanDistances(event);

			lastDragEvent = (ClcMouseEvent) event;
			lastDragMovedX = scrollPane.getAutoPanMovedX();
			lastDragMovedY = scrollPane.getAutoPanMovedY();
		}

		double y = ((ClcMouseEvent) event).getDoubleY();
		ForwardBackwardPosition endPosition = rootNode.getForwardBackwardPosition(event);

		AlignmentPosition start = null;
		AlignmentPosition end = null;
		// Dragging downward from the start uses the start's forward and the end's backward
		// position; upward or level drags use the opposite pair.
		if (startY < y) {
			start = startPosition.forwardPos;
			end = endPosition.backwardPos;
		} else {
			start = startPosition.backwardPos;
			end = endPosition.forwardPos;
		}
		// When the anchor's forward and backward positions differ and the pointer is still on the
		// anchor, the selection is cleared instead of applied.
		if (startPosition.forwardPos.position != startPosition.backwardPos.position && startPosition.equals(endPosition)) {
			rootNode.clearSelection();
			return;
		}

		doEnd(start, end);

		// Only synthetic auto-pan ticks repaint the editor here.
		if (isAutoPan) {
			editor.repaint();
		}
	}

	/**
	 * Applies the range from start to end to the selection; called on every accepted drag,
	 * including auto-pan ticks.
	 */
	protected abstract void doEnd(AlignmentPosition start, AlignmentPosition end);

	@Override
	public void mouseReleased(MouseEvent event)
	{
		if (!isActive) {
			return;
		}
		// The anchor is kept; only auto-pan and the simple draw begun in mousePressed are ended.
		isActive = false;
		editor.getScrollPane().stopAutoPan();
		editor.getCanvas().simpleDrawEnd();
	}

	private boolean isSelectEvent(MouseEvent event)
	{
		// A left-button press that is no popup trigger counts, either when the editor owns the
		// mouse mode and its base mode is select, or when this listener owns it and the mode is
		// not drag.
		return event.getButton() == MouseEvent.BUTTON1 &&
			   !event.isPopupTrigger() &&
			   (
					   (editor.isMouseModeSource(editor) && editor.getBaseMouseMode() == MouseMode.SELECT_MODE) ||
					   (editor.isMouseModeSource(this) && editor.getMouseMode() != MouseMode.DRAG_MODE)
			   );
	}

	@Override
	public boolean isSelecting()
	{
		return isActive;
	}

	/**
	 * Anchor for resuming from an existing selection end; mousePressed copies both fields into
	 * startPosition and startY.
	 */
	public static final class StartInfo
	{
		private final double startY;
		private final ForwardBackwardPosition startPosition;

		public StartInfo(double startY, ForwardBackwardPosition startPosition)
		{
			this.startY = startY;
			this.startPosition = startPosition;
		}
	}
}
