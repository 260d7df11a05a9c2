/*
 * Reacts to events from the alignment on behalf of its editor. When an alignment selection
 * changes, it scrolls to the active position, unless a mouse drag is running or the editor does
 * not follow the selection. Permutation, change and feature events each hand a Runnable to
 * Edt.execute instead of doing the work inline. A center-selection event scrolls to the start of
 * that sequence's own selection. The type checks are independent, so one event can trigger several
 * reactions. Every event ends in a repaint, except selection events that are not alignment
 * selection events.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSequencesPermutedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.framework.listener.SelectionEvent;

class AlignmentEventListener implements ObjectListener {

    final AbstractAlignmentEditor owner;

    AlignmentEventListener(AbstractAlignmentEditor owner) {
        this.owner = owner;
    }

    @Override
    public void eventOccurred(ObjectEvent e) {
        if (e instanceof SelectionEvent) {
            // Other selection events return here, before the repaint at the end.
            if (!(e instanceof AlignmentSelectionChangedEvent)) {
                return;
            }
            Alignment alignment = ((AlignmentEvent) e).getAlignment();
            AlignmentSelection selection = alignment.getSelection();


            if (selection.getActivePosition() != null) {
                // Skipped while the mouse handler is dragging, so the view does not scroll under
                // the pointer during a drag.
                if (!owner.mouseHandler.isDragging() && owner.editor.shouldFollowSelection()) {
                    owner.scrollToPositionClamped(selection.getActivePosition().position, owner.sequencePartAt(selection.getActiveSequence()));
                }
            }
        }

        if (e instanceof AlignmentSequencesPermutedEvent) {
            Edt.execute(new BlocksRecreator(this));
        }
        if (e instanceof AlignmentChangedEvent) {
            Edt.execute(new BlocksRecreatorOnChange(this));
        }
        if (e instanceof SequenceFeatureEvent) {
            Edt.execute(new FeatureTypesUpdater(this));
        }

        if (e instanceof SequenceCenterSelectionEvent) {
            Sequence sequence = ((SequenceCenterSelectionEvent) e).getSequence();
            // Scrolls only when the sequence has a selected region, to that region's first
            // position on the sequence's row.
            Region region = sequence.getSelection().getRegion();
            if (region != null) {
                owner.scrollToPosition(region.getFirstPos().getMin(), owner.partOf(sequence));
            }
        }

        // Every event that gets this far causes a repaint.
        owner.editor.repaint();
    }
}
