/*
 * Searches a SequenceList through IndexedSearchBase using a SequenceListIndexer. setSequenceList
 * must run before searching, because the start hooks read the stored list. A search starts in the
 * active sequence at the first position of its selected region when it has one. Otherwise the base
 * class begins at its first locator, and the start position comes from that sequence's own
 * selection.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.SequenceListSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public class SequenceListSearcherImpl extends IndexedSearchBase implements SequenceListSearcher {

    private SequenceList sequenceList;

    @Override
    public void setSequenceList(SequenceList sequenceList) {
        this.sequenceList = sequenceList;
        setIndexer(new SequenceListIndexer(sequenceList));
    }

    @Override
    public int getSequenceNumber() {
        // Gives the index of the sequence the search currently stands in. The cast assumes
        // SequenceListIndexer hands out IndexSequenceLocator instances.
        return ((IndexSequenceLocator) getSequenceLocator()).getIndex();
    }

    @Override
    protected SequenceLocator findStartLocator(MultiIndexer indexer) {
        Sequence activeSeq = sequenceList.getActiveSequence();
        if (activeSeq == null) {
            return null;
        }
        if (activeSeq.getSelection().getRegion() == null) {
            return null;
        }
        return indexer.getSequenceLocator(activeSeq);
    }

    @Override
    protected int findStartPosition(MultiIndexer indexer, SequenceLocator loc) {
        Sequence activeSeq = indexer.getSequence(loc);
        Region region = activeSeq.getSelection().getRegion();
        if (region == null) {
            return -1;
        }
        // Only the first interval's first position is used, so later intervals of a split
        // selection never move the start.
        return region.getIntervalAt(0).getFirstPos().getMin();
    }
}
