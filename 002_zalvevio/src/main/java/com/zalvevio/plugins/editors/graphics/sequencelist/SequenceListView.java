/*
 * Draws a sequence list as alignment-style rows, one per sequence, and lets the user resize
 * selections by dragging their ends. A SequenceListIndexer over the list maps sequence parts to
 * rows, and createChild builds a SequencePartBlock for each row. A SequenceEventListener
 * registered at construction drives scrolling and editor updates from list events, and cleanup
 * removes it again. The inner drag handler reads and rewrites each sequence's SequenceSelection
 * and ignores drags that cross between sequences.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractSelectionMouseHandler;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentLayoutBase;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentMouseSupport;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.util.Iterator;

public final class SequenceListView extends AlignmentDrawingNode {
    private final SequenceList sequenceList;
    private final ObjectListener listener;
    /**
     * Read by SequenceEventListener to suppress scrolling while a drag is in progress.
     */
    final AbstractSelectionMouseHandler mouseHandler;

    //**************************************************************************
    // Constructor
    //**************************************************************************

    public SequenceListView(final AbstractLinearSequenceTypeEditor editor, final SequenceList list) {
        // The indexer is built over the same list that is stored below, which lets getRowIndex use
        // a list index directly as a row number.
        super(editor, new SequenceListIndexer(list));
        this.sequenceList = list;
        this.listener = createListener();
        // Registered here and removed only in cleanup; until then the list holds this view through
        // the listener.
        this.sequenceList.addListener(listener);
        this.mouseHandler = new SelectionDragHandler(this);
        this.addMouseInputListener(mouseHandler);
    }

    @Override
    public AlignmentLayoutBase createChild(final int number) {
        // Each row spans positions 0 to the sequence's length, for both the plain and the spaced
        // position providers.
        int length = sequenceList.getSequence(number).getLength();
        return new SequencePartBlock(
                createPositionProvider(0, length),
                createSpacedPositionProvider(0, length),
                editor, this, number, this.layout);
    }

    @Override
    protected int getRowCount() {
        return indexer.getSequenceCount(false, true);
    }

    @Override
    protected int getRowIndex(final SequencePart sp, final int strand) {
        // The locator index is the row. Indexes outside 0..size-1 give -1; for example, index 5 in
        // a 5-sequence list gives -1.
        final int seqIndex = getSequenceIndex(sp);
        if (seqIndex >= 0 && sequenceList.size() > seqIndex) {
            return seqIndex;
        } else {
            return -1;
        }
    }

    private int getSequenceIndex(final SequencePart sp) {
        // Requires the part's locator to be an IndexSequenceLocator; any other locator type throws
        // ClassCastException.
        final IndexSequenceLocator locator = (IndexSequenceLocator) sp.locator();
        return locator.getIndex();
    }

    SequencePart getSequencePart(final BasicSequence seq) {
        // Wraps the indexer's locator for seq in a SequencePart. SequenceEventListener and
        // selectSequenceRange use it to say which row to scroll.
        return SequencePart.valueOf(indexer.getSequenceLocator(seq), 0);
    }

    @Override
    protected boolean usesFeatureBlocks() {
        return true;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Detaches the listener added in the constructor, after the superclass cleanup.
        this.sequenceList.removeListener(listener);
    }

    private ObjectListener createListener() {
        return new SequenceEventListener(this);
    }

    public SequenceList getSequenceList() {
        return sequenceList;
    }

    //**************************************************************************
    // Selection
    //**************************************************************************

    @Override
    public void refresh() {
        // Clears only the active sequence's selection; other sequences keep theirs, and with no
        // active sequence nothing happens.
        Sequence sequence = sequenceList.getActiveSequence();
        if (sequence != null) {
            sequence.getSelection().clear();
        }
    }

    @Override
    public void setPosition2(final SequenceRange range) {
        final Sequence sq = indexer.getSequence(range.start.getLocator());
        sq.getSelection().addRegion(null);
    }

    public void selectSequenceRange(final int seqPosition, final int sequenceNumber, Sequence seq) {
        // The sequence's part picks the row; seqPosition and sequenceNumber are passed to
        // scrollToRange unchanged.
        scrollToRange(seqPosition, sequenceNumber, getSequencePart(seq), false);
    }

    //**************************************************************************
    // Mouse handling
    //**************************************************************************

    private class SelectionDragHandler extends AbstractSelectionMouseHandler {
        private SelectionDragHandler(final AlignmentMouseSupport gui) {
            super(gui);
        }

        @Override
        protected boolean isOverDragHandle(final MousePositionRange range) {
            return false;
        }

        @Override
        protected Cursor getCursorFor(final MousePositionRange range) {
            // A row with no selected region gets no special cursor.
            Region region = indexer.getSelection(range.locator());
            if (region == null) {
                return null;
            }

            // Intervals are checked in region order and the first match wins. A start inside the
            // mouse range gives a west-resize cursor and an end gives an east-resize cursor, so a
            // one-position interval shows west.
            for (Interval r : region) {
                if (range.containsFirstPosition(r)) {
                    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                if (range.containsLastPosition(r)) {
                    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
            }
            return null;
        }

        @Override
        protected Anchor findAnchor(final MousePositionRange range) {
            SequencePart part = range.getSequencePart();
            // Maps the row back to its sequence through the locator index.
            Sequence sequence = sequenceList.getSequence(getSequenceIndex(part));

            SequenceSelection selection = sequence.getSelection();
            Region region = selection.getRegion();
            if (region == null) {
                return null;
            }

            // Grabbing an interval's start anchors the drag at its end, and grabbing its end
            // anchors it at its start, so the opposite end stays fixed. For interval 10..20 with
            // the mouse on 10, the anchor is at 20.
            Iterator<Interval> iterator = region.iterator();
            while (iterator.hasNext()) {
                Interval interval = iterator.next();
                int startPos = interval.getFirstPos().getMin();
                int endPos = interval.getLastPos().getMax();

                if (range.containsFirstPosition(interval)) {
                    selection.makeLastInterval(interval);
                    AlignmentPosition alignPos = new AlignmentPosition(part, endPos, interval.getStrand());
                    return new Anchor(getRowY(part, endPos), new SequenceRange(alignPos, alignPos));
                } else if (range.containsLastPosition(interval)) {
                    selection.makeLastInterval(interval);
                    AlignmentPosition alignPos = new AlignmentPosition(part, startPos, interval.getStrand());
                    return new Anchor(getRowY(part, startPos), new SequenceRange(alignPos, alignPos));
                }
            }

            // Returned when the mouse is over neither end of any selected interval.
            return null;
        }

        @Override
        protected void dragTo(final AlignmentPosition from, final AlignmentPosition to) {
            // A drag into another sequence's row is ignored, so a selection never spans sequences.
            if (!from.getLocator().equals(to.getLocator())) {
                return;
            }
            Region.Strand strand = Region.STRAND_UNDEFINED;
            // If the two ends have different strands, the strand is left undefined.
            if (from.strand == to.strand) {
                strand = from.strand;
            }
            Sequence sequence = sequenceList.getSequence(getSequenceIndex(from.getSequencePart()));
            SequenceSelection selection = sequence.getSelection();
            // The active position is the drag target, taken before the ends are put in order.
            int startPos = to.position;
            int a = from.position;
            int b = to.position;
            RenderPosition.RenderPositionDirection dir = RenderPosition.DIRECTION_FORWARD;
            // Ends are ordered low to high. Dragging from 30 back to 12 gives interval 12..30,
            // direction backward and active position 12.
            if (a > b) {
                int temp = a;
                a = b;
                b = temp;
                dir = RenderPosition.DIRECTION_BACKWARD;
            }

            selection.setActivePosition(new RenderPosition(startPos, dir));
            selection.setLastInterval(new SimpleInterval(a, b, strand));
        }
    }
}
