/*
 * Turns mouse presses and drags on the circular sequence view into selection edits. The mouse
 * range is matched against the ends of each selected interval to choose a resize cursor and a
 * fixed anchor. The finished drag is written back as one interval or, when it passes position
 * zero, as two intervals that meet at zero. getStartInfoFromExistingSelection stores the drag
 * direction on the root node and makes the grabbed interval the selection's last interval, and
 * doEnd later reads both. An interval whose cross-zero buddy is another interval is one half of
 * such a wrapped pair, and its end at zero or at the sequence length is the join, not an end that
 * can be grabbed.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.AlignmentPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.ForwardBackwardPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.AbstractInteractiveRootNodeSelectionMouseInputListener;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles things like point and shoot selection edit for the sequence graphics editor
 */
public class CircularSequenceInteractiveRootNodeSelectionMouseInputListener extends AbstractInteractiveRootNodeSelectionMouseInputListener {

    /**
     * The root node supplies the sequence and position provider, and holds the selection direction
     * that is set when a drag starts and read by doEnd.
     */
    private final CircularRootNode rootNode;
    private final SequenceTypeEditor editor;

    /**
     * @param rootNode The rootnode
     * @param editor The associated editor
     */
    public CircularSequenceInteractiveRootNodeSelectionMouseInputListener(CircularRootNode rootNode, SequenceTypeEditor editor) {
        super(rootNode, editor);
        this.rootNode = rootNode;
        this.editor = editor;
    }

    /**
     * Intervals are checked in region order and the first hit wins; null means that no end of any
     * interval is under the mouse.
     */
    @Override
    protected Cursor getCursorForSelectionEndDragPoint(MousePositionRange positionRange) {
        Sequence sequence = rootNode.getSequence();
        SequenceSelection selection = sequence.getSelection();
        Region region = selection.getRegion();
        if (region == null) {
            return null;
        }
        for (Interval interval : region) {
            final int min = interval.getFirstPos().getMin();
            final int max = interval.getLastPos().getMax();
            final boolean crossingZero = CircularRootNode.getCrossZeroBuddy(selection, interval) != interval;
            // Example: a wrapped selection stored as 0..100 and 900..L has its 0 and L ends
            // excluded, so only 100 and 900 can be grabbed.
            if (positionRange.containsFirstPosition(interval) && !(crossingZero && min == 0)) {
                return getCursor(min, false /* backward */);
            } else if (positionRange.containsLastPosition(interval) && !(crossingZero && max == sequence.getLength())) {
                return getCursor(max, true /* forward */);
            }
        }
        return null;
    }

    @Override
    protected boolean isSelectionInteriorDragPoint(MousePositionRange positionRange) {
        return false;
    }

    /**
     * Uses the same end test as getCursorForSelectionEndDragPoint, but on a hit it fixes the
     * anchor at the opposite end of the whole selection and sets the drag direction; with no
     * region or no hit it clears the direction and returns null.
     */
    @Override
    protected StartInfo getStartInfoFromExistingSelection(MousePositionRange positionRange) {

        Sequence sequence = rootNode.getSequence();
        SequenceSelection selection = sequence.getSelection();
        Region region = selection.getRegion();

        if (region == null) {
            rootNode.setCurrentSelectionDirection(null);
            return null;
        }

        for (Interval interval : region) {
            final int min = interval.getFirstPos().getMin();
            final int max = interval.getLastPos().getMax();
            final boolean crossingZero = CircularRootNode.getCrossZeroBuddy(selection, interval) != interval;
            if (positionRange.containsFirstPosition(interval) && !(crossingZero && min == 0)) {
                // Marks the grabbed interval as last so that doEnd can find it and its buddy and
                // replace them.
                selection.makeLastInterval(interval);
                // Grabbing the first position anchors at the buddy's last position; for an
                // unwrapped interval the buddy is the interval itself, so the anchor is its own
                // max.
                final AlignmentPosition pos = new AlignmentPosition(SequencePart.SINGLE,
                        CircularRootNode.getCrossZeroBuddy(selection, interval).getLastPos().getMax(),
                        interval.getStrand());
                rootNode.setCurrentSelectionDirection(RenderPosition.DIRECTION_BACKWARD);
                return new StartInfo(0.0 /* base decimal count */, new ForwardBackwardPosition(pos, pos));
            } else if (positionRange.containsLastPosition(interval) && !(crossingZero && max == sequence.getLength())) {
                selection.makeLastInterval(interval);
                final AlignmentPosition pos = new AlignmentPosition(SequencePart.SINGLE,
                        CircularRootNode.getCrossZeroBuddy(selection, interval).getFirstPos().getMin(),
                        interval.getStrand());
                rootNode.setCurrentSelectionDirection(RenderPosition.DIRECTION_FORWARD);
                return new StartInfo(0.0 /* base decimal count */, new ForwardBackwardPosition(pos, pos));
            }
        }

        rootNode.setCurrentSelectionDirection(null);
        return null;
    }

    /**
     * Splits the circle into eighths centred on multiples of an eighth of the length, and the
     * backward cursor points opposite the forward one. Example: length 1600 gives sixteenths of
     * 100, so 250 falls in 100..300 and gets SE forward or NW backward, while 50, 1550 and any
     * position on a zero-length sequence fall through to E or W.
     */
    private Cursor getCursor(int position, boolean forward) {
        final int seqLen = rootNode.getSequence().getLength();
        final double seqLen16 = seqLen/16.0;
        if (1*seqLen16 <= position && position < 3*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.SE_RESIZE_CURSOR : Cursor.NW_RESIZE_CURSOR);
        } else if (3*seqLen16 <= position && position < 5*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.S_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
        } else if (5*seqLen16 <= position && position < 7*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.SW_RESIZE_CURSOR : Cursor.NE_RESIZE_CURSOR);
        } else if (7*seqLen16 <= position && position < 9*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.W_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR);
        } else if (9*seqLen16 <= position && position < 11*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.NW_RESIZE_CURSOR : Cursor.SE_RESIZE_CURSOR);
        } else if (11*seqLen16 <= position && position < 13*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.N_RESIZE_CURSOR : Cursor.S_RESIZE_CURSOR);
        } else if (13*seqLen16 <= position && position < 15*seqLen16) {
            return Cursor.getPredefinedCursor(forward ? Cursor.NE_RESIZE_CURSOR : Cursor.SW_RESIZE_CURSOR);
        } else {
            return Cursor.getPredefinedCursor(forward ? Cursor.E_RESIZE_CURSOR : Cursor.W_RESIZE_CURSOR);
        }
    }

    /**
     * Keeps every interval except the last one and its buddy, then appends the replacement built
     * from start and end.
     */
    @Override
    protected void doEnd(AlignmentPosition start, AlignmentPosition end) {
        int startPos = start.position;
        int endPos = end.position;
        // During an endpoint drag the cursor is recomputed for the new position of the moving end.
        if (editor.getMouseMode() == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE) {
            ((AbstractGraphicsEditor)editor).setCursor(getCursor(endPos, rootNode.getCurrentSelectionDirection() == RenderPosition.DIRECTION_FORWARD));
        }
        SequenceSelection selection = rootNode.getSequence().getSelection();
        boolean crossZero = false;
        // A forward drag that ends before its start, or a backward drag that ends after it, must
        // have passed zero. With no direction, the range wraps when it spans more than half the
        // length: length 1000, start 100 and end 800 differ by 700, which is more than 500.
        if (rootNode.getCurrentSelectionDirection() == RenderPosition.DIRECTION_FORWARD && startPos > endPos) {
            crossZero = true;
        } else if (rootNode.getCurrentSelectionDirection() == RenderPosition.DIRECTION_BACKWARD && startPos < endPos) {
            crossZero = true;
        } else if (rootNode.getCurrentSelectionDirection() == RenderPosition.DIRECTION_NO && Math.abs(endPos - startPos) > (rootNode.getPositionProvider().getEndPosition().position)/2) {
            crossZero = true;
        }
        // The active position is the mouse end before the swap, marked backward when the drag ran
        // toward lower positions.
        int activePos = endPos;
        RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_FORWARD;
        if (startPos > endPos) {
            int tmp = startPos;
            startPos = endPos;
            endPos = tmp;
            direction = RenderPosition.DIRECTION_BACKWARD;
        }
        selection.setActivePosition(new RenderPosition(activePos, direction));
        List<Interval> intervals = new ArrayList<>();
        Interval lastInterval = selection.getLastInterval();
        Interval lastIntervalBuddy = CircularRootNode.getCrossZeroBuddy(selection, lastInterval);
        // New intervals take the strand of the interval being replaced, or an undefined strand
        // when there is none.
        Region.Strand strand = lastInterval == null ? Region.STRAND_UNDEFINED : lastInterval.getStrand();
        Region region = selection.getRegion();
        if (region != null) {
            for (Iterator<Interval> it = region.getIntervalIterator(); it.hasNext(); ) {
                Interval interval = it.next();
                if (interval != lastInterval && interval != lastIntervalBuddy) {
                    intervals.add(interval);
                }
            }
        }
        // After the swap startPos is the lower end. Example: length 1000 and a forward drag from
        // 900 to 100 swap to 100 and 900, which gives 900..1000 and 0..100.
        if (crossZero) {
            intervals.add(new SimpleInterval(endPos, rootNode.getPositionProvider().getEndPosition().position, strand));
            intervals.add(new SimpleInterval(0, startPos, strand));
        } else {
            intervals.add(new SimpleInterval(startPos, endPos, strand));
        }
        selection.setRegion(new Region(intervals));
    }
}
