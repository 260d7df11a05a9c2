/*
 * Searches an alignment sequence by sequence through the shared search loop in IndexedSearchBase,
 * which walks the locators of an AlignmentIndexer. setAlignment must run before any search,
 * because both start hooks read the stored alignment. When the alignment selection has a region,
 * the search begins in the first selected sequence at the selection's first column, converted to a
 * position in that sequence. Otherwise the base class starts from its own first locator.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.AlignmentSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

public class AlignmentSearcherImpl extends IndexedSearchBase implements AlignmentSearcher {

    private Alignment alignment;

    @Override
    public void setAlignment(Alignment align) {
        this.alignment = align;
        setIndexer(new AlignmentIndexer(align));
    }

    @Override
    public int getSequenceNumber() {
        // The locator is null until a search has picked a starting sequence, and again after
        // clear; in that case -1 is returned. The cast relies on AlignmentIndexer handing out
        // IndexSequenceLocator instances.
        SequenceLocator seqLoc = getSequenceLocator();
        return seqLoc == null ? -1 : ((IndexSequenceLocator) seqLoc).getIndex();
    }

    @Override
    protected SequenceLocator findStartLocator(MultiIndexer indexer) {
        if (alignment.getSelection().getRegion() == null) {
            return null;
        }
        // Only the lowest-numbered selected sequence is chosen. For example, with sequences 2 and
        // 4 selected, the search starts in sequence 2, and the base class then walks on from
        // there.
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            if (alignment.getSelection().isSequenceSelected(i)) {
                return IndexSequenceLocator.valueOf(i);
            }
        }
        return null;
    }

    @Override
    protected int findStartPosition(MultiIndexer indexer, SequenceLocator loc) {
        int index = ((IndexSequenceLocator) loc).getIndex();
        AlignmentSelection sel = alignment.getSelection();
        if (!sel.isSequenceSelected(index)) {
            return -1;
        }
        Region region = sel.getRegion();
        if (region == null)
            return -1;
        // Only the minimum of the first interval is used, so a selection made of several intervals
        // starts at its first one, converted through an indexer for this one sequence.
        return RegionTools.convertFromAlignmentCoordinates(region.getIntervalAt(0).getFirstPos().getMin(),
                new AlignmentSequenceIndexer(alignment, index));
    }


}
