/*
 * Lets the user resize selection intervals in the sequence cluster view by dragging their ends, as
 * hooks of the base selection listener. Hovering over the first or last position of an interval
 * picks a resize cursor. Grabbing an end anchors the drag at the interval's opposite end.
 * Releasing converts both alignment positions back to sequence coordinates, snaps them to the
 * indexer step and writes the result as the selection's last interval. Interior drags are never
 * recognised.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.plugins.editors.graphics.AbstractInteractiveRootNodeSelectionMouseInputListener;

import java.awt.Cursor;
import java.util.Iterator;

public class SequenceClusterInteractiveRootNodeSelectionMouseInputListener extends AbstractInteractiveRootNodeSelectionMouseInputListener
{
	private final SequenceClusterRootNode rootNode;
	private final SequenceClusterEditor editor;
	
	public SequenceClusterInteractiveRootNodeSelectionMouseInputListener(SequenceClusterRootNode rootNode, SequenceClusterEditor editor)
	{
		super(rootNode, editor);
		this.rootNode = rootNode;
		this.editor = editor;
	}

	/**
	 * Checks each interval in order, and the first match wins: west resize when the mouse range
	 * covers an interval's first position, east resize on its last. Returns null when there is no
	 * region, when the range cannot be mapped to sequence coordinates, or when no end matches.
	 */
	protected Cursor getCursorForSelectionEndDragPoint(MousePositionRange positionRange)
	{
		SequenceSelection selection = rootNode.getSelection(positionRange.getSequencePart().locator());
		Region region = selection.getRegion();

		if (region == null)
		{
			return null;
		}

		MousePositionRange sequencePositionRange = positionRange.getSequenceRange(rootNode.getMultiIndexer());

		if (sequencePositionRange == null)
		{
			return null;
		}

		for (Iterator<Interval> it = region.getIntervalIterator(); it.hasNext();)
		{
			Interval interval = it.next();

			if (sequencePositionRange.containsFirstPosition(interval))
			{
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			}		
			if (sequencePositionRange.containsLastPosition(interval))
			{
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			}
		}

		return null;
	}

	protected boolean isSelectionInteriorDragPoint(MousePositionRange positionRange)
	{
		return false;
	}

	/**
	 * Grabbing the first position anchors the drag at the interval's max, and grabbing the last
	 * position anchors it at its min. makeLastInterval marks the grabbed interval, which pairs
	 * with setLastInterval in doEnd. Returns null when no end is hit.
	 */
	protected StartInfo getStartInfoFromExistingSelection(MousePositionRange positionRange)
	{
		MultiIndexer multiIndexer = rootNode.getMultiIndexer();
		SequencePart sequencePart = positionRange.getSequencePart();
		SequenceSelection selection = rootNode.getSelection(sequencePart.locator());
		Region region = selection.getRegion();
		if (region == null)
		{
			return null;
		}

		MousePositionRange sequencePositionRange = positionRange.getSequenceRange(multiIndexer);
		if (sequencePositionRange == null)
		{
			return null;
		}

		for (Interval interval : region)
		{
			int min = interval.getFirstPos().getMin();
			int max = interval.getLastPos().getMax();

			if (sequencePositionRange.containsFirstPosition(interval))
			{
				selection.makeLastInterval(interval);
				// The anchor may lie in a different child than the one under the mouse, so the
				// child is found from the max position itself.
				int childIndexOfMax = multiIndexer.getSequenceChildIndex(sequencePart.locator(), max);
				SequencePart childPart = sequencePart.forChild(childIndexOfMax);
				int alignIndex = RegionTools.convertLastPositionBounded(max, new DefaultBasicIndexer(multiIndexer, childPart));
				AlignmentPosition pos = new AlignmentPosition(childPart, alignIndex, interval.getStrand());

				// Forward and backward are the same anchor, because the drag starts from a single
				// fixed point.
				return new StartInfo(rootNode.findY(childPart, alignIndex), new ForwardBackwardPosition(pos, pos));
			}
			else if (sequencePositionRange.containsLastPosition(interval))
			{
				selection.makeLastInterval(interval);
				int childIndexOfMin = multiIndexer.getSequenceChildIndex(sequencePart.locator(), min);
				SequencePart childPart = sequencePart.forChild(childIndexOfMin);
				int alignIndex = RegionTools.convertFirstPositionBounded(min, new DefaultBasicIndexer(multiIndexer, childPart));
				AlignmentPosition pos = new AlignmentPosition(childPart, alignIndex, interval.getStrand());

				return new StartInfo(rootNode.findY(childPart, alignIndex), new ForwardBackwardPosition(pos, pos));
			}
		}

		return null;
	}

	protected void doEnd(AlignmentPosition start, AlignmentPosition end)
	{
		MultiIndexer multiIndexer = rootNode.getMultiIndexer();
		SequencePart startPart = start.part();

		BasicIndexer startIndexer = new DefaultBasicIndexer(multiIndexer, startPart);
		SequenceLocator startLocator = start.locator();
		BasicIndexer endIndexer;
		// Positions on different locators are both converted with the start indexer, so the
		// interval stays in the start sequence's coordinates.
		if (startLocator.equals(end.locator()))
		{
			endIndexer = new DefaultBasicIndexer(multiIndexer, end.part());
		}
		else
		{
			endIndexer = startIndexer;
		}

		int start2 = RegionTools.convertFromAlignmentCoordinates(start.position, startIndexer);
		int end2 = RegionTools.convertFromAlignmentCoordinates(end.position, endIndexer);
		// Keeps the unswapped end, so after a backward drag the active position is still where the
		// mouse stopped.
		int activePos = end2;

		RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_FORWARD;
		// Orders the bounds and records the drag direction. Example: start2=10, end2=4 gives
		// 4..10, active position 4, backward.
		if (start2 > end2)
		{
			int tmp = start2;
			start2 = end2;
			end2 = tmp;

			direction = RenderPosition.DIRECTION_BACKWARD;
		}
		Region.Strand strand;
		// The strand survives only when both ends share a locator and a strand. Otherwise it is
		// undefined.
		if (startLocator.equals(end.locator()) && start.strand == end.strand)
		{
			strand = start.strand;
		}
		else
		{
			strand = Region.STRAND_UNDEFINED;
		}		
		int step = multiIndexer.getStep(startLocator);
		// Adding half a step rounds to the nearest step instead of truncating. Example: step 3,
		// start2=7 gives (7+1)/3=2.
		int offset = step/2;
		Interval interval = new SimpleInterval((start2+offset)/step, (end2+offset)/step, strand);
		SequenceSelection selection = rootNode.getSelection(startLocator);
		selection.setActivePosition(new RenderPosition(activePos, direction));
		selection.setLastInterval(interval);

		editor.repaint();
	}
}
