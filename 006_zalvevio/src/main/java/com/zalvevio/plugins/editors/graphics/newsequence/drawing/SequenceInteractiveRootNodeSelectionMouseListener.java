/*
 * Handles mouse selection on a single-sequence root node. The user can grab either end of an
 * existing selection interval and drag it, and a finished drag becomes the selection's last
 * interval and active position. Hit tests compare each interval's first and last positions with
 * the mouse range. The interior of a selection is never reported as a drag point. All selection
 * state is read from and written to the root node's sequence selection.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.plugins.editors.graphics.AbstractInteractiveRootNodeSelectionMouseInputListener;

import java.awt.Cursor;

public class SequenceInteractiveRootNodeSelectionMouseListener extends AbstractInteractiveRootNodeSelectionMouseInputListener {
	
	private final SequenceRootNode rootNode;

	public SequenceInteractiveRootNodeSelectionMouseListener(SequenceRootNode rootNode, SequenceTypeEditor editor) {
		super(rootNode, editor);
		this.rootNode = rootNode;
	}

	@Override
	protected Cursor getCursorForSelectionEndDragPoint(MousePositionRange positionRange) {
		// With no selection region there is nothing to grab, so no resize cursor is offered.
		final Region selectionRegion = rootNode.getSequence().getSelection().getRegion();
		if (selectionRegion == null)
			return null;
		// Intervals are checked in region order and the first hit wins. The first-position test
		// comes before the last-position test, so an interval with both ends inside the range gets
		// the west-resize cursor.
		for (final Interval i : selectionRegion) {
			if(positionRange.containsFirstPosition(i))
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			if(positionRange.containsLastPosition(i))
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		}
		return null;
	}

	@Override
	protected boolean isSelectionInteriorDragPoint(MousePositionRange positionRange) {
		return false;
	}

	@Override
	protected StartInfo getStartInfoFromExistingSelection(MousePositionRange positionRange) {
		final SequencePart part = rootNode.getSequencePart();
		final SequenceSelection selection = rootNode.getSequence().getSelection();
		final Region region = selection.getRegion();
		if(region == null)
			return null;
		for(final Interval i : region) {
			final int first = i.getFirstPos().getMin();
			final int last = i.getLastPos().getMax();
			// The drag is anchored at the end opposite the grabbed one. Grabbing the first
			// position anchors at the max of the last position, so the drag moves the grabbed end.
			// makeLastInterval turns this interval into the last one, which doEnd later sets
			// through setLastInterval.
			if(positionRange.containsFirstPosition(i)) {
				selection.makeLastInterval(i);
				// Make drag the correct direction
				AlignmentPosition pos = new AlignmentPosition(part, last, i.getStrand());
				return new StartInfo(rootNode.findY(part, last), new ForwardBackwardPosition(pos, pos));
			}
			else if(positionRange.containsLastPosition(i)) {
				selection.makeLastInterval(i);
				AlignmentPosition pos = new AlignmentPosition(part, first, i.getStrand());
				return new StartInfo(rootNode.findY(part, first), new ForwardBackwardPosition(pos, pos));
			}
		}
		return null;
	}

	@Override
	protected void doEnd(AlignmentPosition start, AlignmentPosition end) {
		// The strand is kept only when both ends lie on the same part and the same strand;
		// otherwise the new interval has an undefined strand.
		Region.Strand strand = Region.STRAND_UNDEFINED;
		if(start.part().equals(end.part()) && start.strand == end.strand)
			strand = start.strand;
		SequenceSelection selection = rootNode.getSequence().getSelection();
		int newActive = end.position;
		int newStart = start.position;
		int newEnd = end.position;
		RenderPosition.RenderPositionDirection newDirection = RenderPosition.DIRECTION_FORWARD;
		// The ends are put in low-to-high order for the interval, while the active position stays
		// at the drag end. For example, start 40 and end 10 give interval 10..40, backward
		// direction and active position 10.
		if(newStart > newEnd) {
			int tmp = newStart;
			newStart = newEnd;
			newEnd = tmp;
			newDirection = RenderPosition.DIRECTION_BACKWARD;
		}
		selection.setActivePosition(new RenderPosition(newActive, newDirection));
		selection.setLastInterval(new SimpleInterval(newStart, newEnd, strand));
	}
}
