/*
 * Lets the user move parts of an alignment with the mouse or by direct calls. Dragging a
 * sequence's name label swaps that sequence with the one above or below it. Dragging a column
 * selection moves the selected residues one column at a time into a neighbouring column where no
 * selected sequence has a residue. Each drag is handled by an anonymous
 * AbstractPositionMouseDragger that keeps three snap positions (one step back, current, one step
 * forward) and rebuilds them after every step. Each drag opens an undo block and simpleDrawStart
 * in positionStart and closes both in positionEnd. moveSelectionLeft and moveSelectionRight reuse
 * the same legality checks and shift helpers.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.CanvasRendererContext;
import com.zalvevio.api.clc.graphics.util.AbstractPositionMouseDragger;
import com.zalvevio.api.clc.graphics.util.ScalableHorizontalPosition;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.clc.graphics.util.ScalableVerticalPosition;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.event.MouseEvent;
import java.util.Iterator;

public class AlignmentDragEditor extends AbstractAlignmentEditor {
    public AlignmentDragEditor(final AbstractLinearSequenceTypeEditor editor, final Alignment alignment) {
        super(editor, alignment);

        // Reorders sequences: positions index 0 is one row up, 1 is the current row and 2 is one
        // row down, each offset by the height of the neighbouring row.
        final AbstractPositionMouseDragger sequenceDragger = new AbstractPositionMouseDragger(editor, this, false) {
            // True only until the first swap of a drag, so a drag that makes several swaps adds a
            // single history entry.
            boolean rearranging = false;

            public void objectHighLighted(final CanvasRendererContext graphicsEditor, final Object highlightedNode, final Object highlightedObject) {
                // The mode is set only while hovering a sequence's name label with rearrange
                // permission. isActive checks that this dragger is the mode source, so moving off
                // the label also disables dragging.
                if (highlightedObject instanceof Sequence && highlightedNode instanceof NameLabelNode &&
                        PermissionToolsBasic.isAllowedIfWillNotify(alignment, Permissions.ALIGNMENT_REARRANGE_SEQUENCES, this)) {
                    editor.setMouseMode(this, MouseMode.DRAG_UP_DOWN_MODE);
                } else {
                    editor.setMouseMode(this, null);
                }
            }

            protected boolean isActive(final MouseEvent e) {
                return editor.isMouseModeSource(this);
            }

            protected boolean positionStart(final double x, final double y) {
                alignment.startUndoBlock("rearrange sequences");
                editor.getCanvas().simpleDrawStart();
                setupPositions(0.0);
                rearranging = true;
                return true;
            }

            // dy is the index of the snap position reached, so dy - 1 is -1 (up), 0 (none) or +1
            // (down).
            protected void positionChanged(final MouseEvent e, final int x, final int dy) {
                final int highlighted = getHighlightedSequenceIndex();
                if (highlighted < 0) {
                    return;
                }

                // Builds the identity order with two entries exchanged; for highlighted 3 and dy 2
                // it becomes [0,1,2,4,3,...], swapping rows 3 and 4.
                final int[] oldNumbers = new int[alignment.getSequenceCount()];
                for (int i = 0; i < oldNumbers.length; i++) {
                    oldNumbers[i] = i;
                }
                oldNumbers[highlighted] = highlighted + dy - 1;
                oldNumbers[highlighted + dy - 1] = highlighted;
                final Permutation rearrangement = PermutationTools.getRearrangement(oldNumbers);
                if (rearranging) {
                    alignment.rearrangeSequences(rearrangement);
                    alignment.addHistory(new HistoryEntry("Sequences rearranged", editor.getManager()));
                    rearranging = false;
                } else {
                    alignment.rearrangeSequences(rearrangement);
                }
                // Re-centres the snap positions on the position just reached so the next step is
                // measured from the new row.
                setupPositions(positions[dy].getFixedY());
                mouseDragged(e);
            }

            protected void positionEnd() {
                alignment.endUndoBlock();
                editor.getCanvas().simpleDrawEnd();
            }

            private void setupPositions(final double mouseY) {
                final int highlighted = getHighlightedSequenceIndex();
                // When the sequence is first or last, the missing neighbour reuses the centre
                // position, so no step is offered in that direction.
                positions = new ScalablePosition[3];

                positions[1] = new ScalableVerticalPosition(0.0, mouseY, 0, 0);
                if (highlighted > 0) {
                    positions[0] = new ScalableVerticalPosition(0.0, mouseY - getSequenceHeight(highlighted - 1), 0, 0);
                } else {
                    positions[0] = positions[1];
                }
                if (highlighted < alignment.getSequenceCount() - 1) {
                    positions[2] = new ScalableVerticalPosition(0.0, mouseY + getSequenceHeight(highlighted + 1), 0, 0);
                } else {
                    positions[2] = positions[1];
                }
                setPosition(1);
            }

            private double getSequenceHeight(final int index) {
                final AbstractSequenceIndexNode node = ((AlignmentLayoutBase) layout.getChild(0)).getRow(index);
                return node.getMaxY() - node.getMinY();
            }

            // Returns -1 when the highlighted object is not a sequence, and positionChanged then
            // ignores the movement.
            private int getHighlightedSequenceIndex() {
                if (!(editor.getHighlightedObject() instanceof Sequence)) {
                    return -1;
                } else {
                    return alignment.getSequenceNumber((Sequence) editor.getHighlightedObject());
                }
            }
        };
        addMouseInputListener(sequenceDragger);
        editor.addHighlightListener(sequenceDragger);

        // Shifts the selected block horizontally: snap positions sit one residue width apart, and
        // movedSteps keeps the net number of steps, positive to the right, for status text and
        // history.
        final AbstractPositionMouseDragger positionDragger = new AbstractPositionMouseDragger(editor, this, false) {
            private PositionProvider positionProvider;
            private int movedSteps = 0;

            protected boolean isActive(final MouseEvent e) {
                return editor.isMouseModeSource(mouseHandler) && editor.getMouseMode() == MouseMode.DRAG_MODE;
            }

            public void objectHighLighted(final CanvasRendererContext editor, final Object node, final Object object) {
            }

            protected boolean positionStart(final double x, final double y) {
                alignment.startUndoBlock("edit alignment");

                // The provider is used only to get the on-screen width of one residue at scale 1.0
                // for spacing the snap positions.
                positionProvider = createPositionProvider(0, getWrapLength());
                editor.getCanvas().simpleDrawStart();
                setupPositions(0.0);
                // Reset on every drag so the history entry written in positionEnd describes only
                // this drag's net movement.
                movedSteps = 0;

                return true;
            }

            protected void positionChanged(final MouseEvent e, final int x, final int dx) {
                // Index 2 means the pointer reached the right-hand neighbour and index 0 the
                // left-hand one. Index 1 causes no shift, but the message and snap positions are
                // still refreshed.
                if (dx == 2) {
                    movedSteps++;
                    getNumbersHeight();
                } else if (dx == 0) {
                    movedSteps--;
                    shiftSelectionLeft();
                }
                editor.getManager().getMainFrame().postInformation(describeMove(movedSteps));
                setupPositions(positions[dx].getFixedX());
                mouseDragged(e);
            }

            protected void positionEnd() {
                // Written once at the end with the net step count. A drag that returns to its
                // start still records a "starting point" entry.
                addMoveHistory(movedSteps);
                alignment.endUndoBlock();
                editor.getCanvas().simpleDrawEnd();
            }

            private void setupPositions(final double mouseX) {
                positions = new ScalablePosition[3];
                positions[1] = new ScalableHorizontalPosition(mouseX, 0, 0, 0);
                final double width = positionProvider.getPositionWidth(1.0);
                // A neighbour is placed one residue width away only if that move is legal now.
                // Otherwise it collapses onto the centre position.
                if (canMoveLeft()) {
                    positions[0] = new ScalableHorizontalPosition(mouseX - width, 0, 0, 0);
                } else {
                    positions[0] = positions[1];
                }
                if (canMoveRight()) {
                    positions[2] = new ScalableHorizontalPosition(mouseX + width, 0, 0, 0);
                } else {
                    positions[2] = positions[1];
                }
                setPosition(1);
            }

        };
        addMouseInputListener(positionDragger);
        editor.addHighlightListener(positionDragger);

    }

    /**
     * Checks the alignment-change permission first, then whether the current selection can move at
     * least one step either way.
     */
    public boolean canDragSelection() {
        if (!PermissionToolsBasic.isAllowedIfWillNotify(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment)) {
            return false;
        }

        return canMoveLeft() || canMoveRight();
    }

    private boolean canMoveLeft() {
        // No moves are allowed while horizontally zoomed below 1.0, where one column is narrower
        // than its unscaled width.
        if (scaleX < 1.0) {
            return false;
        }
        final Interval selection = getSelectionInterval();
        if (selection == null) {
            return false;
        }
        final int newFirst = selection.getFirstPos().getMin();

        // The selection already starts at column 0, so there is nothing on its left to swap with.
        if (0 >= newFirst) {
            return false;
        }

        // A move is legal when the column just left of the selection has no residue in any
        // selected sequence, or when the selection itself contains no residues.
        if (isSelectionBlankAt(newFirst - 1)) {
            return true;
        }

        return isSelectionBlank();
    }

    private boolean canMoveRight() {
        if (scaleX < 1.0) {
            return false;
        }
        final Interval selection = getSelectionInterval();
        if (selection == null) {
            return false;
        }
        // getMax is treated as exclusive here, so newLast is the column just right of the
        // selection; for a selection over columns 5..7 it is 8.
        final int newLast = selection.getLastPos().getMax();

        // The column after the selection must lie inside the alignment, that is below getLength().
        if (newLast >= alignment.getLength()) {
            return false;
        }

        if (isSelectionBlankAt(newLast)) {
            return true;
        }

        return isSelectionBlank();
    }

    private boolean isSelectionBlank() {
        final Interval selection = getSelectionInterval();
        if (selection == null) {
            // With no usable single interval this reports blank; callers have already rejected a
            // null selection before reaching this.
            return true;
        }
        final int first = selection.getFirstPos().getMin();
        final int last = selection.getLastPos().getMax();
        for (int pos = first; pos < last; pos++) {
            if (!isSelectionBlankAt(pos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the selection interval if there is one and only one.
     */
    private Interval getSelectionInterval() {
        // Null is returned for no region, for a region of zero or several intervals, and for an
        // empty interval. Otherwise the interval is clipped to the alignment's columns 0..length.
        final Region region = alignment.getSelection().getRegion();
        if (region == null) {
            return null;
        }
        final Iterator it = region.getIntervalIterator();
        if (!it.hasNext()) {
            return null;
        }
        final Interval selection = (Interval) it.next();
        if (it.hasNext()) {
            return null;
        }
        if (selection.getMaxLength() == 0) {
            return null;
        }
        return selection.getIntersectionInterval(new SimpleInterval(0, alignment.getLength(), selection.getStrand()));
    }


    /**
     * Returns true if none of the selected sequences has a residue at the given position.
     */
    private boolean isSelectionBlankAt(final int position) {
        final AlignmentSelection selection = alignment.getSelection();
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            if (selection.isSequenceSelected(i)) {
                // A negative sequence position is taken as no residue at that column for that
                // sequence.
                if (alignment.getSequencePosition(i, position) >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the selection one position to the right and records it in the history.
     */
    public void moveSelectionRight() {
        // Does nothing unless the column after the selection is free. The shift and its history
        // entry share one undo-and-event block.
        if (!canMoveRight()) {
            return;
        }
        alignment.startUndoAndEventBlock("Move selection");
        getNumbersHeight();
        addMoveHistory(1);
        alignment.endUndoAndEventBlock();
    }

    /**
     * Moves the selection one position to the left and records it in the history.
     */
    public void moveSelectionLeft() {
        // The mirror of moveSelectionRight: the step is refused unless the column before the
        // selection is free or the selection is blank.
        if (!canMoveLeft()) {
            return;
        }
        alignment.startUndoAndEventBlock("Move selection");
        shiftSelectionLeft();
        addMoveHistory(-1);
        alignment.endUndoAndEventBlock();
    }

    /**
     * Rotates each selected sequence's residue flags over columns first-1..last-1 by one to the
     * left. For first 5 and last 8, flags[0..2] take columns 5..7 and flags[3] takes column 4.
     * Writing them from column 4 moves the residues to 4..6 and the free column to 7. Assumes
     * getSelectionInterval is non-null, which canMoveLeft ensures.
     */
    private void shiftSelectionLeft() {
        final int sequenceCount = alignment.getSequenceCount();
        final AlignmentSelection selection = alignment.getSelection();
        final Interval selectionInterval = getSelectionInterval();
        final int first = selectionInterval.getFirstPos().getMin();
        final int last = selectionInterval.getLastPos().getMax();
        // Shared by all selected sequences; every entry is overwritten for each one, so values
        // never leak between sequences.
        final boolean[] flags = new boolean[last - first + 1];
        for (int i = 0; i < sequenceCount; i++) {
            if (selection.isSequenceSelected(i)) {
                final MovableBooleanIterator it = alignment.getIsResidueIterator(i);
                it.moveTo(first - 1);
                flags[last - first] = it.next();  // added position
                for (int pos = first; pos < last; pos++) {
                    flags[pos - first] = it.next();
                }
                alignment.changeAlignment(i, first - 1, flags);
            }
        }
        editor.recreateBlocksAndUpdateEditor();
        // The selection moves with its contents. It is replaced between suspend and resume calls
        // on the editor's selection following.
        final Interval newSelection = new SimpleInterval(SimplePosition.valueOf(first - 1), SimplePosition.valueOf(last - 1));
        editor.suspendFollowSelection();
        selection.setRegion(new Region(newSelection));
        editor.resumeFollowSelection();
    }

    /**
     * Shifts the selection one column right, the reverse of shiftSelectionLeft. Columns
     * first..last-1 go into flags[1..] and column last, the free one, goes into flags[0]. Writing
     * from first puts the free column at first and the residues one column further right.
     */
    private void getNumbersHeight() {
        final int sequenceCount = alignment.getSequenceCount();
        final AlignmentSelection selection = alignment.getSelection();
        final Interval selectionInterval = getSelectionInterval();
        final int first = selectionInterval.getFirstPos().getMin();
        final int last = selectionInterval.getLastPos().getMax();
        final boolean[] flags = new boolean[last - first + 1];
        for (int i = 0; i < sequenceCount; i++) {
            if (selection.isSequenceSelected(i)) {
                final MovableBooleanIterator it = alignment.getIsResidueIterator(i);
                it.moveTo(first);
                for (int pos = first; pos < last; pos++) {
                    flags[pos - first + 1] = it.next();
                }
                flags[0] = it.next();  // added position
                alignment.changeAlignment(i, first, flags);
            }
        }
        editor.recreateBlocksAndUpdateEditor();
        // For a selection over 5..8 the new selection is 6..9.
        final Interval newSelection = new SimpleInterval(SimplePosition.valueOf(first + 1), SimplePosition.valueOf(last + 1));
        editor.suspendFollowSelection();
        selection.setRegion(new Region(newSelection));
        editor.resumeFollowSelection();
    }

    /**
     * Builds the status and history text from the net step count: 1 gives "1 position right", -3
     * gives "3 positions left", 0 gives "starting point".
     */
    private String describeMove(final int movedSteps) {
        if (movedSteps == 1) {
            return "Moved selection 1 position right";
        } else if (movedSteps == -1) {
            return "Moved selection 1 position left";
        } else if (movedSteps > 0) {
            return "Moved selection " + movedSteps + " positions right";
        } else if (movedSteps < 0) {
            return "Moved selection " + -movedSteps + " positions left";
        } else {
            return "Moved selection to starting point";
        }
    }

    /**
     * Lists the selected sequences' names joined by " | ". It reports the region shifted by
     * -movedSteps; because this runs after the move, a selection moved 3 right is reported 3
     * columns to the left, where it began.
     */
    private void addMoveHistory(final int movedSteps) {
        final HistoryEntry history = new HistoryEntry(describeMove(movedSteps), editor.getManager());
        final StringBuilder buffer = new StringBuilder();
        final AlignmentSelection selection = alignment.getSelection();
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            if (selection.isSequenceSelected(i)) {
                if (buffer.length() > 0) {
                    buffer.append(" | ");
                }
                buffer.append(alignment.getSequence(i).getName());
            }
        }
        history.addParameterEntry("Sequences", buffer.toString());
        history.addParameterEntry("Region", selection.getRegion().getShifted(-movedSteps).toUserString());
        alignment.addHistory(history);
    }

}
