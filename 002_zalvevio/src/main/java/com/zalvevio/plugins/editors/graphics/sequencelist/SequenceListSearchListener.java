/*
 * Maps search results onto the sequences of a list. Subclasses supply the list, and selectRegion
 * turns each hit into a selection on one sequence plus a SequenceCenterSelectionEvent, which
 * SequenceEventListener answers by scrolling. Forward hits are placed by cycling through the list
 * from the last hit sequence. Backward hits use the sequence number the searcher reports. Any list
 * change clears the searcher.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist;

import com.zalvevio.api.clc.algorithms.search.Searcher;
import com.zalvevio.api.clc.algorithms.search.SequenceListSearcher;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLocalSearchListener;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

abstract class SequenceListSearchListener extends AbstractLocalSearchListener {

    /**
     * Index of the sequence that got the last forward hit; -1 makes the first forward hit start at
     * index 0.
     */
    private int currentIndex = -1;

    SequenceListSearchListener(final SequenceTypeEditor editor, final Searcher searcher, final SearchModel model) {
        super(editor, searcher, model);
    }

    protected abstract SequenceList getSequenceList();

    @Override
    protected void selectRegion(Region region, final boolean forward) {
        // isSelecting stays true while this method changes selections.
        isSelecting = true;
        SequenceList list = getSequenceList();
        // A null region means no hit: the active sequence's selection, if there is one, is cleared
        // and a retry message is posted.
        if (region == null) {
            Sequence seq = list.getActiveSequence();
            if (seq != null) {
                seq.getSelection().clear();
            }
            postTemporaryText("Not found, search again to start from beginning.");
        } else {
            clearText();
            if (forward) {
                // Advances one sequence and wraps around: with 3 sequences and currentIndex 2, the
                // next index is 0.
                currentIndex = (currentIndex + 1) % list.size();
                int startIndex = currentIndex;
                do {
                    Sequence seq = list.getSequence(currentIndex);
                    // The hit is clipped to 0..length of this sequence. A null intersection means
                    // the hit lies outside it, so the next sequence is tried.
                    Region intersection = region.getIntersection(new Region(0, seq.getLength()));
                    if (intersection != null) {
                        seq.getSelection().setRegion(intersection);
                        seq.fireEvent(new SequenceCenterSelectionEvent(seq));
                        break;
                    } else {
                        currentIndex = (currentIndex + 1) % list.size();
                    }
                } while (currentIndex != startIndex);
            } else {
                // Backward search requires the searcher to be a SequenceListSearcher. Its sequence
                // number picks the sequence, and the region is set without clipping.
                SequenceListSearcher s = (SequenceListSearcher) searcher;
                Sequence seq = list.getSequence(s.getSequenceNumber());
                seq.getSelection().setRegion(region);
                seq.fireEvent(new SequenceCenterSelectionEvent(seq));
            }
        }
        isSelecting = false;
    }

    @Override
    public void eventOccurred(final ObjectEvent event) {
        super.eventOccurred(event);
        // The superclass handles the event first; then any list change clears the searcher's
        // results.
        if (event instanceof SequenceListEvent) {
            searcher.clear();
        }
    }
}
