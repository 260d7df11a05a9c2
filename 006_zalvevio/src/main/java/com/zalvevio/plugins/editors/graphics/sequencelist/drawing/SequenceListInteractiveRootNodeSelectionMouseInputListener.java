/*
 * Handles mouse selection inside a sequence list view, where each selection belongs to one
 * sequence of the list. Pressing on the start or end of an existing selection interval picks the
 * opposite end as the fixed anchor and shows a resize cursor. When the drag ends, doEnd writes the
 * final interval and caret position into that sequence's SequenceSelection. Interior drags are
 * turned off, and drags that span two sequences are ignored.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.RootNodeSelectionMouseInputListener;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.plugins.editors.graphics.AbstractInteractiveRootNodeSelectionMouseInputListener;

import java.awt.Cursor;

/**
 * Mouse listener handling selections in a sequence list view.
 */
public class SequenceListInteractiveRootNodeSelectionMouseInputListener extends AbstractInteractiveRootNodeSelectionMouseInputListener implements RootNodeSelectionMouseInputListener {

    /**
     * Kept as the concrete SequenceListRootNode so its indexer, sequence list, indexOf and findY
     * can be used.
     */
    private final SequenceListRootNode rootNode;

    public SequenceListInteractiveRootNodeSelectionMouseInputListener(SequenceListRootNode rootNode, AbstractLinearSequenceTypeEditor<?> editor) {
        super(rootNode, editor);
        this.rootNode = rootNode;
    }

    @Override
    protected Cursor getCursorForSelectionEndDragPoint(MousePositionRange positionRange) {
        // Takes the selection region for the locator under the mouse from the root node's
        // multi-indexer; null means that sequence has no selection.
        Region region = rootNode.getMultiIndexer().getSelection(positionRange.locator());
        if (region == null) {
            return null;
        } else {
            // The first interval whose start or end lies under the mouse decides the cursor: a
            // west-resize cursor for its start and an east-resize cursor for its end.
            for (Interval interval : region) {
                if (positionRange.containsFirstPosition(interval)) {
                    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                } else if (positionRange.containsLastPosition(interval)) {
                    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
            }
        }
        return null;
    }

    @Override
    protected boolean isSelectionInteriorDragPoint(MousePositionRange positionRange) {
        // Returns false for every point, so a press inside a selection is never handled as an
        // interior drag.
        return false;
    }

    @Override
    protected StartInfo getStartInfoFromExistingSelection(MousePositionRange positionRange) {
        SequencePart sequencePart = positionRange.getSequencePart();
        // Resolves the pressed SequencePart to its list index, then reads the selection of that
        // sequence.
        SequenceSelection selection = rootNode.getSequenceList().getSequence(rootNode.indexOf(sequencePart)).getSelection();
        Region region = selection.getRegion();
        if (region == null) {
            return null;
        }
        for (Interval interval : region) {
            int min = interval.getFirstPos().getMin();
            int max = interval.getLastPos().getMax();
            // Grabbing the start keeps the end fixed. For example, pressing on the start of
            // interval 10..20 makes position 20 the anchor, and the new selection runs from 20 to
            // wherever the drag ends.
            if (positionRange.containsFirstPosition(interval)) {
                // The grabbed interval is passed to makeLastInterval before the drag starts; doEnd
                // later writes the finished range with setLastInterval.
                selection.makeLastInterval(interval);
                final AlignmentPosition pos = new AlignmentPosition(sequencePart, max, interval.getStrand());
                return new StartInfo(rootNode.findY(sequencePart, max), new ForwardBackwardPosition(pos, pos));
            } else if (positionRange.containsLastPosition(interval)) {
                // Grabbing the end works the same way but keeps the interval's minimum (10 in the
                // example) as the anchor.
                selection.makeLastInterval(interval);
                final AlignmentPosition pos = new AlignmentPosition(sequencePart, min, interval.getStrand());
                return new StartInfo(rootNode.findY(sequencePart, min), new ForwardBackwardPosition(pos, pos));
            }
        }
        return null;
    }

    @Override
    protected void doEnd(AlignmentPosition start, AlignmentPosition end) {
        // A selection must stay within one sequence, so a drag that ends on a different locator
        // changes nothing.
        if (!start.locator().equals(end.locator())) {
            return;
        }
        // The interval gets a defined strand only when both ends agree; otherwise STRAND_UNDEFINED
        // is used.
        Region.Strand strand = Region.STRAND_UNDEFINED;
        if (start.strand == end.strand) {
            strand = start.strand;
        }
        SequenceSelection selection = rootNode.getSequenceList().getSequence(rootNode.indexOf(start.part())).getSelection();

        // Read before the possible swap, so the caret stays where the drag ended even when the
        // interval is reordered.
        int activePos = end.position;
        int startPos = start.position;
        int endPos = end.position;
        RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_FORWARD;
        // A backward drag, for example start 50 and end 20, gives interval 20..50 with direction
        // BACKWARD and the active position at 20.
        if (startPos > endPos) {
            // swap
            int tmp = startPos;
            startPos = endPos;
            endPos = tmp;
            // go backwards
            direction = RenderPosition.DIRECTION_BACKWARD;
        }
        selection.setActivePosition(new RenderPosition(activePos, direction));
        selection.setLastInterval(new SimpleInterval(startPos, endPos, strand));
    }

}
