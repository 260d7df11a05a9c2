/*
 * Merges several alignment iterators in start order, returning at each step the list index of the
 * iterator whose next alignment sorts first under ALIGNMENT_START_COMPARATOR. A priority queue
 * keyed on each iterator's peeked head holds those with elements left, while the one just returned
 * is held out in current. The caller must advance that iterator before calling next() again,
 * because next() re-enqueues it under its new head; an iterator left unadvanced comes back again.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class MergedAlignmentIterator implements IntegerIterator {

    private static final Comparator<ScatteredLocalAlignment> startComparator
            = SequenceClusterTools.ALIGNMENT_START_COMPARATOR;

    private final PriorityQueue<IndexedValue<PeekingIterator<ScatteredLocalAlignment>>> queue;
    private final IndexedValue<PeekingIterator<ScatteredLocalAlignment>>[] iterators;
    private int current;

    public MergedAlignmentIterator(List<PeekingIterator<ScatteredLocalAlignment>> list) {
        Comparator<IndexedValue<PeekingIterator<ScatteredLocalAlignment>>> c
                = new Comparator<IndexedValue<PeekingIterator<ScatteredLocalAlignment>>>() {
                    @Override
                    public int compare(IndexedValue<PeekingIterator<ScatteredLocalAlignment>> h1,
                                       IndexedValue<PeekingIterator<ScatteredLocalAlignment>> h2) {
                        return startComparator.compare(h1.getValue().peek(), h2.getValue().peek());
                    }
        };
        // An empty list makes this constructor throw IllegalArgumentException, since PriorityQueue
        // needs a capacity of at least 1.
        this.queue = new PriorityQueue<IndexedValue<PeekingIterator<ScatteredLocalAlignment>>>(list.size(), c);
        @SuppressWarnings("unchecked")
        IndexedValue<PeekingIterator<ScatteredLocalAlignment>>[] iterators
                = (IndexedValue<PeekingIterator<ScatteredLocalAlignment>>[])(new IndexedValue[list.size()]);
        this.iterators = iterators;
        for (int i = 0; i < list.size(); i++) {
            iterators[i] = new IndexedValue<PeekingIterator<ScatteredLocalAlignment>>(i, list.get(i));
            enqueueIfNotEmpty(iterators[i]);
        }
        // -1 means no iterator is held out of the queue.
        current = -1;
    }

    private void enqueueIfNotEmpty(IndexedValue<PeekingIterator<ScatteredLocalAlignment>> value) {
        // Only non-empty iterators are queued because the comparator peeks at their heads.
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
            // With the queue empty, the held-out iterator is the only possible source left.
            if (!iterators[current].getValue().hasNext()) {
                return false;
            }
        }
        return true;
    }

    @Override public int next() {
        if (current != -1) {
            // Re-enqueued only now, after the caller has advanced it, so its queue position
            // reflects its new head.
            enqueueIfNotEmpty(iterators[current]);
            current = -1;
        }
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        // For example, heads at 5, 2 and 8 return index 1 first.
        return current = queue.poll().getIndex();
    }

}
