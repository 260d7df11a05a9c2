/*
 * Searches the sequences of a SequenceCluster through IndexedSearchBase, using a
 * SequenceClusterIndexer built with the flag true. The cluster's active sequence decides the
 * starting point. If that sequence has a selected region, the search starts in it at the region's
 * first position; otherwise the base class begins at its first locator.
 */
package com.zalvevio.algorithms.search;

import com.zalvevio.api.clc.algorithms.search.SequenceClusterSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;

public class SequenceClusterSearcherImpl extends IndexedSearchBase implements SequenceClusterSearcher {

    private SequenceCluster sequenceCluster;

    @Override
    public void setSequenceCluster(SequenceCluster sequenceCluster) {
        this.sequenceCluster = sequenceCluster;
        setIndexer(new SequenceClusterIndexer(sequenceCluster, true));
    }

    @Override
    public void clear() {
        // Rebuilding the indexer resets the locator iterator and the current locator before
        // super.clear resets the inner searcher. As a result, the next search again asks
        // findStartLocator where to begin.
        setIndexer(new SequenceClusterIndexer(sequenceCluster, true));
        super.clear();
    }


    @Override
    protected SequenceLocator findStartLocator(MultiIndexer indexer) {
        Sequence activeSeq = sequenceCluster.getActiveSequence();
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
        // This reads the selection of whichever sequence loc points at. That is the active
        // sequence only when findStartLocator chose it; after a fallback to the first locator, it
        // may be any sequence.
        Sequence activeSeq = indexer.getSequence(loc);
        Region region = activeSeq.getSelection().getRegion();
        if (region == null) {
            return -1;
        }
        return region.getIntervalAt(0).getFirstPos().getMin();
    }
}
