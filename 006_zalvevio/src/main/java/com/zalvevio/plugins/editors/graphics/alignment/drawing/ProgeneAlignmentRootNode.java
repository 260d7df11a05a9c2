/*
 * Lets a user shift a selected block of alignment columns one column left or right.
 * canMoveSelectionLeft and canMoveSelectionRight decide whether the single selected interval may
 * move. The move methods run the shift, the selection update and addHistory inside one undo and
 * event block. A move is allowed when the neighbouring column, or the whole selection, is a gap in
 * every selected sequence. getSimpleSelectedInterval and allGaps serve both the checks and the
 * shifts, and the local shift methods rely on a check having passed first.
 */
package com.zalvevio.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.clc.graphics.util.PositionMouseDragger;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockChildNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.AbstractSequentialBlockNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentCanvasRendererFactory;

import java.util.Iterator;

public class ProgeneAlignmentRootNode extends AlignmentRootNode{

    /**
     * Used by the shifts to rebuild blocks and to suspend follow-selection, and by addHistory for
     * the application context.
     */
    private final AlignmentCanvasRendererContext canvasRendererContext;

    public ProgeneAlignmentRootNode(AlignmentCanvasRendererContext canvasRendererContext, Alignment alignment, AlignmentCanvasRendererFactory canvasRendererFactory) {
        super(canvasRendererContext, alignment, canvasRendererFactory);
        this.canvasRendererContext = canvasRendererContext;
        // The sequence dragger and the selection dragger each get the same two registrations:
        // mouse events from this node and highlight notifications from the context.
        final PositionMouseDragger sequenceDragger = canvasRendererFactory.createAlignmentSequencePositionMouseDragger(this, canvasRendererContext, false);
        addMouseInputListener(sequenceDragger);
        canvasRendererContext.addHighlightListener(sequenceDragger);
        final PositionMouseDragger selectionDragger = canvasRendererFactory.createAlignmentSelectionPositionMouseDragger(this, canvasRendererContext, false);
        addMouseInputListener(selectionDragger);
        canvasRendererContext.addHighlightListener(selectionDragger);
    }

    /**
     * The height of the node drawing the sequence at the given index in the first block.
     * @param index the index of the sequence from top (starting at zero)
     * @return the height in pixels
     */
    public double getHeightOfSequenceNode(int index) {
        // Only block 0 is read, so at least one block must exist and it must be an
        // AbstractSequentialBlockNode, or the cast fails.
        final AbstractSequentialBlockNode block = (AbstractSequentialBlockNode) (nodeContainer.getNode(0));
        final AbstractSequentialBlockChildNode child = block.getBlockChildNode(index);
        return child.getMaxY() - child.getMinY();
    }

    @Override
    public boolean canMoveSelection() {
        // When permission is denied the method returns false before the selection is looked at.
        if (!PermissionToolsBasic.isAllowedIfWillNotify(alignment, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, alignment)) {
            return false;
        }
        return canMoveSelectionLeft() || canMoveSelectionRight();
    }

    public boolean canMoveSelectionLeft() {
        // When scaleX is below 1, no move is offered in either direction.
        if (scaleX < 1) return false;
        final Interval interval = getSimpleSelectedInterval();
        if (interval == null) return false;
        final int start = interval.getFirstPos().getMin();
        // Column 0 has no left neighbour, so a selection starting there cannot move left. Example:
        // a selection of 3 to 5 (end exclusive) checks column 2 first, then falls back to whether
        // columns 3 and 4 are gaps in every selected sequence.
        if (0 < start) {
            if (allGaps(start - 1)) return true;
            return isSelectionAllGaps();
        }

        return false;
    }

    public boolean canMoveSelectionRight() {
        if (scaleX < 1) return false;
        final Interval interval = getSimpleSelectedInterval();
        if (interval == null) return false;
        final int end = interval.getLastPos().getMax();
        // end is exclusive, so column end is the right neighbour and must lie inside the
        // alignment; a selection reaching the last column cannot move right.
        if (end < alignment.getLength()) {
            if (allGaps(end)) return true;
            return isSelectionAllGaps();
        }
        return false;
    }

    /**
     * Scans columns start to end-1 and stops at the first column that holds a residue in any
     * selected sequence; a null interval counts as all gaps.
     */
    private boolean isSelectionAllGaps() {
        Interval interval = getSimpleSelectedInterval();
        if (interval == null) return true;
        final int start = interval.getFirstPos().getMin();
        final int end = interval.getLastPos().getMax();
        for (int i = start; i < end; i++) {
            if (!allGaps(i)) return false;
        }
        return true;
    }


    /**
     * Returns the selection as one interval clipped to 0..alignment length, or null when there is
     * no region, no interval, more than one interval or an interval of zero length; a null result
     * blocks every move.
     */
    private Interval getSimpleSelectedInterval() {
        final AlignmentSelection selection = alignment.getSelection();
        final Region region = selection.getRegion();
        if (region == null) return null;

        final Iterator<Interval> i = region.getIntervalIterator();
        if (!i.hasNext()) return null;
        final Interval interval = i.next();
        if (i.hasNext()) return null;
        if (interval.getMaxLength() == 0) return null;

        // The clipping interval takes the selection's own strand.
        return interval.getIntersectionInterval(new SimpleInterval(0, alignment.getLength(), interval.getStrand()));
    }

    /**
     * Checks one column across selected sequences only; unselected sequences are ignored, and when
     * no sequence is selected the answer is true.
     */
    private boolean allGaps(final int column) {
        final AlignmentSelection selection = alignment.getSelection();
        for (int j = 0; j < alignment.getSequenceCount(); j++) {
            if (selection.isSequenceSelected(j)) {
                final int index = alignment.getSequencePosition(j, column);
                if (index >= 0) return false; // Found a sequence with a residue
            }
        }
        return true; // Every selected sequence has a gap in this column
    }


    public void moveSelectionRight() {
        if (!canMoveSelectionRight())
            return;
        // The guard above returns before the block opens; the shift, the new selection and the
        // history entry all fall inside one block named Move selection.
        alignment.startUndoAndEventBlock("Move selection");
        localMoveSelectionRight();
        // History is written after the shift, when the selection already sits one column to the
        // right; addHistory offsets it back for the recorded region.
        addHistory(1);
        alignment.endUndoAndEventBlock();
    }

    public void moveSelectionLeft() {
        if (!canMoveSelectionLeft())
            return;
        alignment.startUndoAndEventBlock("Move selection");
        localMoveSelectionLeft();
        addHistory(-1);
        alignment.endUndoAndEventBlock();
    }

    /**
     * Precondition: canMoveSelectionLeft returned true, because the interval is used without a
     * null check and start-1 must be a valid column.
     */
    public void localMoveSelectionLeft() {
        final int seqCount = alignment.getSequenceCount();
        final AlignmentSelection selection = alignment.getSelection();
        Interval interval = getSimpleSelectedInterval();
        final int start = interval.getFirstPos().getMin();
        final int end = interval.getLastPos().getMax();
        boolean[] newResidues = new boolean[end - start + 1]; // Selected columns plus the neighbouring column swapped with them
        for (int i = 0; i < seqCount; i++) {
            if (selection.isSequenceSelected(i)) {
                MovableBooleanIterator iter = alignment.getIsResidueIterator(i);
                // Reading starts at the left neighbour. Example: start 3, end 5 gives an array of
                // 3; column 2 goes to slot 2 and columns 3 and 4 to slots 0 and 1, so writing from
                // column 2 puts the block at 2..3 and the old column 2 at 4.
                iter.moveTo(start - 1);
                newResidues[end - start] = iter.next();
                for (int j = start; j < end; j++)
                    newResidues[j - start] = iter.next();
                alignment.changeAlignment(i, start - 1, newResidues);
            }
        }

        // Blocks are rebuilt before the selection is reset, and follow-selection is suspended only
        // around setRegion.
        canvasRendererContext.recreateBlocksAndUpdateEditor();

        // The new region is the old one moved one column left.
        interval = new SimpleInterval(SimplePosition.valueOf(start - 1), SimplePosition.valueOf(end - 1));
        canvasRendererContext.suspendFollowSelection();
        selection.setRegion(new Region(interval));
        canvasRendererContext.resumeFollowSelection();
    }

    /**
     * Same precondition as the left move, mirrored: columns start..end-1 fill slots 1..end-start,
     * and the right neighbour, column end, lands in slot 0.
     */
    public void localMoveSelectionRight() {
        final int seqCount = alignment.getSequenceCount();
        final AlignmentSelection selection = alignment.getSelection();
        Interval interval = getSimpleSelectedInterval();
        final int start = interval.getFirstPos().getMin();
        final int end = interval.getLastPos().getMax();
        boolean[] newResidues = new boolean[end - start + 1]; // Selected columns plus the neighbouring column swapped with them
        for (int i = 0; i < seqCount; i++) {
            if (selection.isSequenceSelected(i)) {
                MovableBooleanIterator iter = alignment.getIsResidueIterator(i);
                iter.moveTo(start);
                for (int j = start; j < end; j++)
                    newResidues[j - start + 1] = iter.next();
                // Example: start 3, end 5; columns 3 and 4 go to slots 1 and 2 and column 5 to
                // slot 0, so writing from column 3 puts the block at 4..5 and the old column 5 at
                // 3.
                newResidues[0] = iter.next();
                alignment.changeAlignment(i, start, newResidues);
            }
        }

        canvasRendererContext.recreateBlocksAndUpdateEditor();

        interval = new SimpleInterval(SimplePosition.valueOf(start + 1), SimplePosition.valueOf(end + 1));
        canvasRendererContext.suspendFollowSelection();
        selection.setRegion(new Region(interval));
        canvasRendererContext.resumeFollowSelection();
    }

    /**
     * Uses singular wording for plus or minus one and the plural with the absolute count
     * otherwise; zero reports a return to the starting point. The move methods here pass only 1
     * and -1.
     */
    public String getMessage(int relativePosition) {
        if (relativePosition == 1) {
            return "Moved selection 1 position right";
        }
        if (relativePosition == -1) {
            return "Moved selection 1 position left";
        }
        if (relativePosition > 0) {
            return "Moved selection " + relativePosition + " positions right";
        }
        if (relativePosition < 0) {
            return "Moved selection " + (-relativePosition) + " positions left";
        }
        return "Moved selection to starting point";
    }

    /**
     * Must run after the selection region has been updated, because it reads the current region
     * and records it shifted by -relativePosition; after a right move to 4..6, that is a shift by
     * -1.
     */
    public void addHistory(int relativePosition) {
        final HistoryEntry entry = new HistoryEntry(getMessage(relativePosition), canvasRendererContext.getApplicationContext());
        final StringBuilder seqs = new StringBuilder();

        final AlignmentSelection selection = alignment.getSelection();
        for (int i = 0; i < alignment.getSequenceCount(); i++) {

            if (selection.isSequenceSelected(i)) {
                // Names of selected sequences in alignment order, joined by " | "; the string is
                // empty when none is selected.
                if (seqs.length() > 0) {
                    seqs.append(" | ");
                }
                seqs.append(alignment.getSequence(i).getName());
            }
        }
        entry.addParameterEntry("Sequences", seqs.toString());
        entry.addParameterEntry("Region", selection.getRegion().getShifted(-relativePosition).toUserString());
        alignment.addHistory(entry);
    }
}
