/*
 * Turns search hits into selections inside a list of sequences. It handles ordinary hits, for
 * which the searcher reports a sequence number, and position searches, which apply to whichever
 * sequence is long enough. A position search walks the list cyclically from the sequence after the
 * last hit, remembered in currentIndexForPositionSearch, so repeated searches visit successive
 * sequences. Any list event clears the searcher, and subclasses supply the list through
 * getSequenceList.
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

abstract class AbstractLocalSequenceListSearchListener extends AbstractLocalSearchListener {
    /**
     * Index of the sequence that took the last position hit; -1 means none yet, so the first
     * search starts at index 0.
     */
    private int currentIndexForPositionSearch = -1;

    AbstractLocalSequenceListSearchListener(SequenceTypeEditor editor, Searcher searcher, SearchModel searchModel) {
        super(editor, searcher, searchModel);
    }

    @Override
    protected void selectRegion(Region region, boolean isPositionSearch) {
        // Raised while the selections below are changed and lowered once they are done.
        isSelecting = true;
        SequenceList sequenceList = getSequenceList();

        // A null region means no hit: the active sequence's selection is cleared, if there is one,
        // and a message invites a new search from the beginning.
        if (region == null) {
            Sequence s = sequenceList.getActiveSequence();
            if (s != null) {
                s.getSelection().clear();
            }
            postTemporaryText("Not found, search again to start from beginning.");
        } else {
            clearText();
            if (isPositionSearch) {
                // Moves to the sequence after the previous hit and wraps around; with three
                // sequences and the last hit at index 2 this gives 0, and on the first search -1
                // becomes 0.
                currentIndexForPositionSearch = (currentIndexForPositionSearch + 1) % sequenceList.size();

                // cycle through the sequences, starting after the previous hit, until one covers the region
                int start = currentIndexForPositionSearch;
                // Tries each sequence at most once. It stops at the first sequence whose span from
                // 0 to its length intersects the region and selects that intersection; if none
                // does, the index wraps back to start and no selection changes.
                do {
                    Sequence sequence = sequenceList.getSequence(currentIndexForPositionSearch);
                    // Clipping lets a region longer than a short sequence still be selected; a
                    // region reaching past a sequence of length 120 is cut to the part it shares
                    // with 0 to 120.
                    Region r = region.getIntersection(new Region(0, sequence.getLength()));
                    if (r != null) {
                        sequence.getSelection().setRegion(r);
                        sequence.fireEvent(new SequenceCenterSelectionEvent(sequence));
                        break;
                    }
                    currentIndexForPositionSearch = (currentIndexForPositionSearch + 1) % sequenceList.size();
                } while (currentIndexForPositionSearch != start);
            } else {
                // The searcher must be a SequenceListSearcher here; it names the sequence holding
                // the hit, and the region is selected there without clipping.
                int seqNum = ((SequenceListSearcher) searcher).getSequenceNumber();
                Sequence s = sequenceList.getSequence(seqNum);
                s.getSelection().setRegion(region);
                s.fireEvent(new SequenceCenterSelectionEvent(s));
            }
        }
        isSelecting = false;
    }

    @Override
    public void eventOccurred(ObjectEvent event) {
        // Super handles the event first; then any list event clears the searcher's state.
        super.eventOccurred(event);
        if (event instanceof SequenceListEvent) {
            searcher.clear();
        }
    }

    protected abstract SequenceList getSequenceList();
}
