/*
 * Makes an alignment's selection editable with the mouse and the keyboard, and draws the alignment
 * as sequence rows. The constructor builds an indexer from the alignment for the drawing node and
 * registers an AlignmentEventListener on the alignment. It also installs a SelectionDragHandler as
 * the mouse listener; `cleanup` removes that alignment listener again. The handler shows resize
 * cursors and finds the fixed anchor for a drag from the current selection, then `dragTo` writes
 * the result back. `extendSelectionBy` moves one column edge and `extendSequenceSelection` moves
 * the row range. Subclasses decide through `canDragSelection` whether the selected block can be
 * dragged.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.util.Iterator;

abstract class AbstractAlignmentEditor extends AlignmentDrawingNode {
    protected final Alignment alignment;
    protected final AbstractSelectionMouseHandler mouseHandler;
    /**
     * Kept in a field so that `cleanup` can remove the same instance that the constructor added.
     */
    private final ObjectListener alignmentListener;

    AbstractAlignmentEditor(AbstractLinearSequenceTypeEditor editor, Alignment alignment) {
        super(editor, new AlignmentIndexer(alignment));
        this.alignment = alignment;
        alignmentListener = createAlignmentListener();
        alignment.addListener(alignmentListener);
        mouseHandler = new SelectionDragHandler(this);
        addMouseInputListener(mouseHandler);
    }

    /**
     * Read only by `isOverDragHandle`, which returns false whenever this returns false.
     */
    abstract boolean canDragSelection();

    @Override
    public AlignmentLayoutBase createChild(int wrapLength) {
        // The row count is read once and passed to both position providers, so both work from the
        // same number of rows.
        int rowCount = getRowCount();
        return new SequenceRowLayout(createPositionProvider(wrapLength, rowCount), createSpacedPositionProvider(wrapLength, rowCount), editor, this, layout);
    }

    private ObjectListener createAlignmentListener() {
        return new AlignmentEventListener(this);
    }

    private class SelectionDragHandler extends AbstractSelectionMouseHandler {
        private SelectionDragHandler(AlignmentMouseSupport mouseSupport) {
            super(mouseSupport);
        }

        /**
         * Returns null when there is no region or the hovered row is not selected. Intervals are
         * checked in order and the first match wins, with the start edge (W_RESIZE) tested before
         * the end edge (E_RESIZE).
         */
        @Override
        protected Cursor getCursorFor(MousePositionRange point) {
            final AlignmentSelection selection = alignment.getSelection();
            final Region region = selection.getRegion();
            if(region == null) {
                return null;
            }
            final int index = indexOf(point.getSequencePart());
            if(!selection.isSequenceSelected(index)) {
                return null;
            }

            for(Iterator<Interval> iterator = region.getIntervalIterator(); iterator.hasNext(); ) {
                final Interval interval = iterator.next();
                if(point.containsFirstPosition(interval)) {
                    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                }
                if(point.containsLastPosition(interval)) {
                    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                }
            }

            return null;
        }

        @Override
        protected boolean isOverDragHandle(MousePositionRange point) {
            final AlignmentSelection selection = alignment.getSelection();
            final Region region = selection.getRegion();
            if(region == null) {
                return false;
            }
            final int index = indexOf(point.getSequencePart());
            if(!selection.isSequenceSelected(index)) {
                return false;
            }
            return canDragSelection() && region.isIntersecting(new Region(point.getFirstPos(), point.getLastPos()));
        }

        @Override
        protected Anchor findAnchor(MousePositionRange point) {
            final AlignmentSelection selection = alignment.getSelection();
            final Region region = selection.getRegion();
            if(region == null) {
                return null;
            }
            final int index = indexOf(point.getSequencePart());
            if(!selection.isSequenceSelected(index)) {
                return null;
            }
            // This is the first selected row, not the hovered one; it keeps the value
            // getSequenceCount() only when no row from 0 to count-1 is selected. The anchor's y
            // and its sequence part come from this row.
            int active = alignment.getSequenceCount();
            for(int i = 0; i < alignment.getSequenceCount(); i++) {
                if(selection.isSequenceSelected(i)) {
                    active = i;
                    break;
                }
            }
            for(Iterator<Interval> iterator = region.iterator(); iterator.hasNext();) {
                final Interval interval = iterator.next();
                final int minPosition = interval.getFirstPos().getMin();
                final int maxPosition = interval.getLastPos().getMax();
                final SequencePart sequencePart = sequencePartAt(active);
                if(point.containsFirstPosition(interval)) {
                    // Before the anchor is returned, the grabbed interval is passed to
                    // makeLastInterval; `dragTo` later writes the drag through setLastInterval.
                    selection.makeLastInterval(interval);
                    final int anchor = maxPosition;
                    final double y = getRowY(sequencePart, anchor);
                    AlignmentPosition position = new AlignmentPosition(sequencePart, anchor, interval.getStrand());
                    return new Anchor(y, new SequenceRange(position, position));
                } else if(point.containsLastPosition(interval)) {
                    selection.makeLastInterval(interval);
                    final int anchor = minPosition;
                    final double y = getRowY(sequencePart, anchor);
                    AlignmentPosition
                            position
                            = new AlignmentPosition(sequencePart, anchor, interval.getStrand());
                    return new Anchor(y, new SequenceRange(position, position));
                }
            }

            return null;
        }

        @Override
        protected void dragTo(AlignmentPosition startPosition, AlignmentPosition endPosition) {
            final int startIndex = ((IndexSequenceLocator) startPosition.getLocator()).getIndex();
            final int endIndex = ((IndexSequenceLocator) endPosition.getLocator()).getIndex();
            // The strand is kept only if both ends agree; otherwise it becomes STRAND_UNDEFINED.
            Region.Strand strand = Region.STRAND_UNDEFINED;
            if(startPosition.strand == endPosition.strand) {
                strand = startPosition.strand;
            }
            final AlignmentSelection selection = alignment.getSelection();
            boolean[] sequenceSelected = new boolean[alignment.getSequenceCount()];

            int startSequence = startIndex;
            int endSequence = endIndex;

            if(startIndex > endIndex) {
                startSequence = endIndex;
                endSequence = startIndex;
            }

            // The row range is clamped to valid indexes. If both ends lie beyond the same side,
            // the loop below marks no rows.
            startSequence = Math.max(startSequence, 0);
            endSequence = Math.min(endSequence, sequenceSelected.length - 1);

            for(int i = startSequence; i <= endSequence; i++) {
                sequenceSelected[i] = true;
            }
            // This is the unsorted end column, so the active position follows the pointer even
            // after start and end are swapped.
            int min = endPosition.position;
            int start = startPosition.position;
            int end = endPosition.position;
            RenderPosition.RenderPositionDirection direction = RenderPosition.DIRECTION_FORWARD;

            if(start > end) {
                final int temp = start;
                start = end;
                end = temp;
                direction = RenderPosition.DIRECTION_BACKWARD;
            }

            selection.setActivePosition(endIndex, new RenderPosition(min, direction));
            selection.setLastInterval(sequenceSelected, new SimpleInterval(start, end, strand));
        }
    }

    /**
     * The part's locator must be an IndexSequenceLocator, or the cast throws ClassCastException.
     */
    private int indexOf(SequencePart part) {
        return ((IndexSequenceLocator) part.locator()).getIndex();
    }

    /**
     * Maps a row index to the part used for scrolling and row layout; `partOf` and the event
     * listener both go through here.
     */
    SequencePart sequencePartAt(int index) {
        return SequencePart.valueOf(index, 0);
    }


    SequencePart partOf(Sequence sequence) {
        return sequencePartAt(alignment.getSequenceNumber(sequence));
    }

    protected Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void refresh() {
        // Refreshing clears the whole alignment selection.
        alignment.getSelection().clear();
    }

    @Override
    public void setPosition2(SequenceRange position) {
        final int index = ((IndexSequenceLocator) position.end.getLocator()).getIndex();
        alignment.getSelection().addRegion(null);
        if(!alignment.getSelection().isSequenceSelected(index)) {
            alignment.getSelection().setSequenceSelected(index, true);
        }
    }

    /**
     * Moves whichever edge of the last interval equals the active column by `direction`. If the
     * active column is on neither edge, nothing changes.
     */
    public void extendSelectionBy(int direction) {
        AlignmentSelection sel = alignment.getSelection();
        Interval lastInterval = sel.getLastInterval();
        if (lastInterval == null) {
            return;
        }
        if (sel.getActivePosition() == null) {
            return;
        }
        int pos = sel.getActivePosition().position;
        // Stops at column 0 going left and at getLength() going right.
        if (direction < 0 && pos == 0) {
            return;
        }
        if (direction > 0 && pos == alignment.getLength()) {
            return;
        }
        int min = lastInterval.getFirstPos().getMin();
        int max = lastInterval.getLastPos().getMax();
        boolean changed = false;
        // The min edge is tested first, so a one-column interval always moves its min edge.
        if (min == pos) {
            changed = true;
            min = min + direction;
        } else if (max == pos) {
            changed = true;
            max = max + direction;
        }
        if (changed) {
            sel.setActivePosition(sel.getActiveSequence(), pos + direction);
            // The strand comes from the whole selection region, not from the last interval.
            Region.Strand strand = sel.getRegion().getStrand();
            // Keeps first <= last when the edges cross. Example: interval 5..5, active 5,
            // direction +1 gives min 6, max 5, which is stored as 5..6 with active 6.
            if (min > max) {
                sel.setLastInterval(new SimpleInterval(max, min, strand));
            } else {
                sel.setLastInterval(new SimpleInterval(min, max, strand));
            }
        }
    }

    /**
     * Moves the active row by `direction` while the far end of its contiguous selected block stays
     * fixed. Example: rows 2..5 selected and active row 2; +1 gives rows 3..5 and -1 gives rows
     * 1..5.
     */
    public void extendSequenceSelection(int direction) {
        AlignmentSelection sel = alignment.getSelection();
        if (sel.getLastInterval() == null) {
            return;
        }
        int start = sel.getActiveSequence();
        if (direction < 0 && start == 0) {
            return;
        }
        if (direction > 0 && start == alignment.getSequenceCount() - 1) {
            return;
        }
        // A value of -1 means there is no active row.
        if (start == -1) {
            return;
        }
        if (!sel.lastIsSequenceSelected(start)) {
            return;
        }
        int end = start;
        // The far end is found by scanning to higher indexes first. Only if the active row has no
        // selected neighbour there does the scan run toward lower indexes.
        while (end + 1 < alignment.getSequenceCount() && sel.lastIsSequenceSelected(end + 1)) {
            end = end + 1;
        }
        if (end == start) {
            while (end > 0 && sel.lastIsSequenceSelected(end - 1)) {
                end = end - 1;
            }
        }
        int active = start + direction;
        // The active column is kept and only the row changes.
        sel.setActivePosition(active, sel.getActivePosition());
        boolean[] selection = new boolean[alignment.getSequenceCount()];
        if (active > end) {
            for (int i = end; i <= active; i++) {
                selection[i] = true;
            }
        } else {
            for (int i = active; i <= end; i++) {
                selection[i] = true;
            }
        }
        // The same last interval is stored again with the new row flags.
        sel.setLastInterval(selection, sel.getLastInterval());
    }

    @Override
    public void cleanup() {
        super.cleanup();
        alignment.removeListener(alignmentListener);
    }

    @Override
    protected boolean showsNumbers() {
        return true;
    }

    public void setSelectedRange(int start, int end, final Sequence sequence) {
        // Only scrolls the view to start..end on the row of the given sequence; the selection is
        // not changed.
        scrollToRange(start, end, partOf(sequence), true);
    }
}
