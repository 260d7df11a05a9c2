/*
 * Merges several peekable feature track cursors by region and returns, on each call, the list
 * index of the cursor whose next feature sorts first by start, then end, then strand. The chosen
 * cursor is held back as previous and re-queued on the following next(). The caller therefore
 * consumes that cursor's peeked feature in between, or the same index comes back. Keys are read
 * through peek(), so a cursor's key only changes while it is outside the queue.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * Merge iterator for a set of {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet}s.<br>
 */
public class FeatureTrackletMergeIterator implements IntegerIterator {
    private static final int NULL = -1;

    private final PriorityQueue<IndexedElement<PeekableTrackCursor<Feature>>> queue;
    private final IndexedElement<PeekableTrackCursor<Feature>>[] trackCursors;

    private int previous;


    public FeatureTrackletMergeIterator(List<PeekableTrackCursor<Feature>> trackCursors) {
        this.queue = new PriorityQueue<IndexedElement<PeekableTrackCursor<Feature>>>(trackCursors.size(),
                new Comparator<IndexedElement<PeekableTrackCursor<Feature>>>() {
                    @Override
                    public int compare(IndexedElement<PeekableTrackCursor<Feature>> o1, IndexedElement<PeekableTrackCursor<Feature>> o2) {
                        // peek() pulls an item from the wrapped cursor into the peek slot without
                        // consuming it; reQueue only offers cursors whose hasNext() is true, so
                        // the item exists.
                        Region r1 = o1.getElement().peek().get().getRegion();
                        Region r2 = o2.getElement().peek().get().getRegion();
                        int cmp = r1.getFirstPos().getMin() - r2.getFirstPos().getMin();
                        if (cmp != 0) {
                            return cmp;
                        }
                        // Equal starts put shorter regions first, so 100..150 comes before
                        // 100..200.
                        cmp = r1.getLastPos().getMax() - r2.getLastPos().getMax();
                        if (cmp != 0) {
                            return cmp;
                        }
                        return r1.getStrand().compareTo(r2.getStrand());
                    }
                });
        this.trackCursors = new IndexedElement[trackCursors.size()];
        for (int i = 0; i < trackCursors.size(); i++) {
            this.trackCursors[i] = new IndexedElement<PeekableTrackCursor<Feature>>(i, trackCursors.get(i));
            reQueue(this.trackCursors[i]);
        }
        previous = NULL;
    }

    private void reQueue(IndexedElement<PeekableTrackCursor<Feature>> indexedElement) {
        if (indexedElement.getElement().hasNext()) {
            queue.offer(indexedElement);
        }
    }

    @Override
    public boolean hasNext() {
        // previous stays outside the queue until the next call, so its cursor counts as well.
        return !queue.isEmpty() || (previous != NULL && trackCursors[previous].getElement().hasNext());
    }

    @Override
    public int next() {
        if (previous != NULL) {
            // Re-queuing here, rather than in the call that returned the index, gives the caller
            // time to advance the cursor.
            reQueue(trackCursors[previous]);
            previous = NULL;
        }
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        return previous = queue.poll().getIndex();
    }
}
