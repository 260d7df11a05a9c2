/*
 * Merges several feature cursors by region order and returns, at each step, the list index of the
 * cursor whose next feature sorts first. Queue order comes from the peeked feature's region: first
 * position min, then last position max, then strand. The cursor just returned stays out of the
 * queue in current until the following next() call, so the caller must advance it in between. If
 * the caller does not, the same index is returned again.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class MergedFeatureIterator implements IntegerIterator {

    private final PriorityQueue<IndexedValue<PeekingTrackCursor<Feature>>> queue;
    private final IndexedValue<PeekingTrackCursor<Feature>>[] iterators;
    private int current;

    public MergedFeatureIterator(List<PeekingTrackCursor<Feature>> list) {
        Comparator<IndexedValue<PeekingTrackCursor<Feature>>> c
                = new Comparator<IndexedValue<PeekingTrackCursor<Feature>>>() {
                    @Override
                    public int compare(IndexedValue<PeekingTrackCursor<Feature>> h1, IndexedValue<PeekingTrackCursor<Feature>> h2) {
                        Region r1 = h1.getValue().peek().get().getRegion();
                        Region r2 = h2.getValue().peek().get().getRegion();
                        // For example, regions 100–150 and 100–200 tie on their start, so the one
                        // ending at 150 sorts first.
                        int diff = r1.getFirstPos().getMin() - r2.getFirstPos().getMin();
                        if (diff != 0) {
                            return diff;
                        }
                        diff = r1.getLastPos().getMax() - r2.getLastPos().getMax();
                        if (diff != 0) {
                            return diff;
                        }
                        // Equal spans fall back to Strand's enum order.
                        return r1.getStrand().compareTo(r2.getStrand());
                    }
                };
        // An empty list makes this constructor throw IllegalArgumentException, since PriorityQueue
        // needs a capacity of at least 1.
        this.queue = new PriorityQueue<IndexedValue<PeekingTrackCursor<Feature>>>(list.size(), c);
        @SuppressWarnings("unchecked")
        IndexedValue<PeekingTrackCursor<Feature>>[] iterators
                = (IndexedValue<PeekingTrackCursor<Feature>>[])(new IndexedValue[list.size()]);
        this.iterators = iterators;
        for (int i = 0; i < list.size(); i++) {
            iterators[i] = new IndexedValue<PeekingTrackCursor<Feature>>(i, list.get(i));
            enqueueIfNotEmpty(iterators[i]);
        }
        current = -1;
    }

    private void enqueueIfNotEmpty(IndexedValue<PeekingTrackCursor<Feature>> value) {
        // Cursors without a next feature are left out, since the comparator would peek at them.
        if (value.getValue().hasNext()) {
            queue.offer(value);
        }
    }

    @Override
    public boolean hasNext() {
        if (queue.isEmpty()) {
            if (current == -1) {
                return false;
            }
            // The held-out cursor can still have features when the queue has emptied.
            if (!iterators[current].getValue().hasNext()) {
                return false;
            }
        }
        return true;
    }

    @Override public int next() {
        if (current != -1) {
            // Returned to the queue only after the caller's advance, so it is keyed on its new
            // head.
            enqueueIfNotEmpty(iterators[current]);
            current = -1;
        }
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        return current = queue.poll().getIndex();
    }

}
