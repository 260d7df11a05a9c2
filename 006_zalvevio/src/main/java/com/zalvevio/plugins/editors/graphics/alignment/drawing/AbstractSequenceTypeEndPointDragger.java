/*
 * Mouse handler for dragging the end point of a sequence-type object. While hovering, it finds a
 * draggable end point under the pointer and sets the mouse mode, highlight, cursor, tooltip and
 * status message. A left press on that point starts a drag with auto-pan, and each drag step turns
 * the pointer position into a start and end alignment position passed to handleDrag. Release stops
 * auto-pan and calls dragFinished. Subclasses decide when dragging is enabled, what end point lies
 * under a position range, and how a drag changes the data.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.SequenceTypeEditorRootNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceTypeEndPointDragger;
import com.zalvevio.plugins.editors.graphics.sequencecluster.drawing.DraggableEndPointInfo;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * Base class for contig mouse endpoint draggers
 *
 */
public abstract class AbstractSequenceTypeEndPointDragger extends MouseInputAdapter implements SequenceTypeEndPointDragger {

	private final SequenceTypeEditorRootNode rootNode;
	private final SequenceTypeEditor editor;
	/**
	 * True from a left press on an end point until release or cancelDrag; mouseMoved does nothing
	 * while it is set.
	 */
	private boolean isDragging;
	/**
	 * The end point found under the pointer by the last hover, or null; it is kept unchanged for
	 * the whole drag.
	 */
	private DraggableEndPointInfo draggableObjectInfo;
	/**
	 * The last real drag event and the auto-pan distances at that moment, used to rebuild a
	 * position when a drag call comes with no event.
	 */
	private ClcMouseEvent lastDragEvent;
	private double lastDragMovedX;
	private double lastDragMovedY;

	public AbstractSequenceTypeEndPointDragger(SequenceTypeEditorRootNode rootNode, SequenceTypeEditor editor) {
		this.rootNode = rootNode;
		this.editor = editor;
	}

	public final void mouseMoved(MouseEvent event) {
		// Hover tracking pauses during a drag so the dragged end point stays fixed.
		if (isDragging) {
			return;
		}
		if (isEnabled()) {
			setDraggableObjectInfoAt(event);
		} else {
			draggableObjectInfo = null;
			setDraggingUi(event, false);
		}
	}

	private void setDraggableObjectInfoAt(MouseEvent event) {
		final MousePositionRange positionRange = rootNode.getPositionRangeAt(event);
		if (positionRange != null) {
			draggableObjectInfo = createDraggableObjectInfo(positionRange);
			setDraggingUi(event, true);
		} else {
			draggableObjectInfo = null;
			setDraggingUi(event, false);
		}
	}

	/**
	 * When nothing is draggable, the UI is reset only if this dragger owns the mouse mode, leaving
	 * another handler's mode, highlight and tooltip alone.
	 */
	private void setDraggingUi(MouseEvent event, boolean showToolTip) {
		if (draggableObjectInfo != null) {
			editor.setMouseMode(this, MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE);
			editor.highlightObject(this, draggableObjectInfo);
			((AbstractGraphicsEditor) editor).setCursor(draggableObjectInfo.getDragCursor());
			// The tooltip is placed 10 pixels right of and below the pointer.
			if (showToolTip && draggableObjectInfo.getTooltip() != null) {
				editor.setToolTip(this, event.getX() + 10, event.getY() + 10, draggableObjectInfo.getTooltip());
			} else {
				editor.removeToolTip(this);
			}
			editor.getManager().getMainFrame().postInformation(draggableObjectInfo.getMessage());
		} else {
			if (editor.isMouseModeSource(this)) {
				editor.highlightObject(this, null);
				editor.setMouseMode(this, null);
				editor.removeToolTip(this);
				editor.getManager().getMainFrame().postInformation("");
			}
		}
	}

	public final void mousePressed(MouseEvent event) {
		// Only a left press on an end point found by the last hover starts a drag.
		isDragging = draggableObjectInfo != null && event.getButton() == MouseEvent.BUTTON1;
		if (!isDragging) {
			return;
		}
		setDraggingUi(event, false);
		editor.getScrollPane().startAutoPan(event, this, -1);
	}

	public final void mouseDragged(MouseEvent event) {
		if (!isDragging) {
			return;
		}
		final ClcScrollPane scrollPane = editor.getScrollPane();
		// A null event is replaced by the last real drag event shifted by how far auto-pan has
		// moved since then: x 100 recorded at a pan of 20, with the pan now at 50, gives x 130.
		if (event == null) {
			event = new ClcMouseEvent(lastDragEvent,
					lastDragEvent.getDoubleX() + scrollPane.getAutoPanMovedX() - lastDragMovedX,
					lastDragEvent.getDoubleY() + scrollPane.getAutoPanMovedY() - lastDragMovedY);
		} else {
			scrollPane.setAutoPanDistances(event);
			lastDragEvent = (ClcMouseEvent) event;
			lastDragMovedX = scrollPane.getAutoPanMovedX();
			lastDragMovedY = scrollPane.getAutoPanMovedY();
		}
		setDraggingUi(event, false);
		final double y = ((ClcMouseEvent) event).getDoubleY();
		final ForwardBackwardPosition endPosition = rootNode.getForwardBackwardPosition(event);
		AlignmentPosition start = null;
		AlignmentPosition end = null;
		// With the pointer below the anchor, the range runs from the anchor's forward position to
		// the pointer's backward one; otherwise it runs from the anchor's backward position to the
		// pointer's forward one.
		if (draggableObjectInfo.getAnchorY() < y) {
			start = draggableObjectInfo.getAnchorPosition().forwardPos;
			end = endPosition.backwardPos;
		} else {
			start = draggableObjectInfo.getAnchorPosition().backwardPos;
			end = endPosition.forwardPos;
		}
		handleDrag(draggableObjectInfo, start, end);
		editor.repaint();
	}

	public final void mouseReleased(MouseEvent event) {
		if (!isDragging) {
			return;
		}
		// The flag is cleared first so that setDraggableObjectInfoAt checks the hover again at the
		// release point.
		isDragging = false;
		editor.getScrollPane().stopAutoPan();
		dragFinished(draggableObjectInfo);
		setDraggableObjectInfoAt(event);
	}

	public final boolean isDragging() {
		return isDragging;
	}

	protected abstract boolean isEnabled();

	public void cancelDrag() {
		isDragging = false;
		draggableObjectInfo = null;
		// With draggableObjectInfo cleared, setDraggingUi takes its reset branch and never reads
		// the event.
		setDraggingUi(null, false);
	}

	protected abstract DraggableEndPointInfo createDraggableObjectInfo(MousePositionRange positionRange);

	protected abstract void handleDrag(DraggableEndPointInfo draggableObjectInfo, AlignmentPosition start, AlignmentPosition end);

	/**
	 * Hook called once on release with the dragged end point; by default it does nothing.
	 */
	protected void dragFinished(DraggableEndPointInfo draggableObjectInfo) {

	}

}
