/*
 * Turns events from the list that SequenceListView registers it on into scrolling and editor
 * updates. Each event kind is tested with a separate instanceof check, not else-if, so an event
 * matching several types runs every matching branch. Selection and center-selection events scroll
 * the view directly in the calling thread. List, feature and residue-replacement events are
 * wrapped in the small Runnable classes, which reach the editor through the view field, and are
 * passed to Edt.execute. Every event, matched or not, ends with an editor repaint.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

class SequenceEventListener implements ObjectListener {
    final SequenceListView view;

    SequenceEventListener(final SequenceListView view) {
        this.view = view;
    }

    @Override
    public void eventOccurred(final ObjectEvent lizardyEvent) {
        if (lizardyEvent instanceof SequenceSelectionChangedEvent) {
            Sequence sequence = ((SequenceEvent) lizardyEvent).getSequence();
            SequenceSelection selection = sequence.getSelection();
            // Scrolling needs an active position and the editor's follow-selection setting. It is
            // skipped while the view's mouse handler is dragging, so selection changes made by a
            // drag do not scroll the view.
            if ((selection.getActivePosition() != null) && (!view.mouseHandler.isDragging()) && view.editor.shouldFollowSelection()) {
                view.scrollToPositionClamped(selection.getActivePosition().position, view.getSequencePart(sequence));
            }
        }
        // Any list event recomputes feature types inside a model update block, through
        // UpdateModelRunnable.
        if (lizardyEvent instanceof SequenceListEvent) {
            Edt.execute(new UpdateModelRunnable(this));
        }
        if (lizardyEvent instanceof SequenceFeatureEvent) {
            Edt.execute(new FeatureTypesUpdateRunnable(this));
        }
        if (lizardyEvent instanceof SequenceResiduesReplacedEvent) {
            Edt.execute(new RevalidateRunnable(this));
        }
        if (lizardyEvent instanceof SequenceCenterSelectionEvent) {
            Sequence sequence = ((SequenceCenterSelectionEvent) lizardyEvent).getSequence();
            Region selection = sequence.getSelection().getRegion();
            // A sequence with no selected region is not scrolled. Otherwise the view scrolls to
            // the minimum of the region's first position, unclamped, unlike the active-position
            // case above.
            if (selection != null) {
                view.scrollToPosition(selection.getFirstPos().getMin(), view.getSequencePart(sequence));
            }
        }
        // Runs even for events that matched none of the branches above.
        view.editor.repaint();
    }
}
