/*
 * Merges several PatternMatchIterator sources and returns, at each step, the list index of the
 * source that sorts first by getPosition() and then by strand. The index just returned is held out
 * in current and offered back to the queue only on the following next() call, which gives the
 * caller a window to call next() on that source first. hasNext() stays true while the held-out
 * source still has matches.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class MergedIntegerIterator implements IntegerIterator {

    private final PriorityQueue<IndexedValue<PatternMatchIterator>> queue;
    private final IndexedValue<PatternMatchIterator>[] iterators;
    private int current;

    public MergedIntegerIterator(List<PatternMatchIterator> list) {
        Comparator<IndexedValue<PatternMatchIterator>> c = new Comparator<IndexedValue<PatternMatchIterator>>() {
            @Override
            public int compare(IndexedValue<PatternMatchIterator> h1, IndexedValue<PatternMatchIterator> h2) {
                // For example, positions 40 and 12 put the second source first; equal positions
                // fall back to Strand's enum order.
                int diff = h1.getValue().getPosition() - h2.getValue().getPosition();
                if (diff != 0) {
                    return diff;
                }
                return h1.getValue().getStrand().compareTo(h2.getValue().getStrand());
            }
        };
        // An empty list makes this constructor throw IllegalArgumentException, since PriorityQueue
        // needs a capacity of at least 1.
        this.queue = new PriorityQueue<IndexedValue<PatternMatchIterator>>(list.size(), c);
        @SuppressWarnings("unchecked")
        IndexedValue<PatternMatchIterator>[] iterators
                = (IndexedValue<PatternMatchIterator>[])(new IndexedValue[list.size()]);
        this.iterators = iterators;
        for (int i = 0; i < list.size(); i++) {
            iterators[i] =  new IndexedValue<PatternMatchIterator>(i, list.get(i));
            enqueueIfNotEmpty(iterators[i]);
        }
        current = -1;
    }

    private void enqueueIfNotEmpty(IndexedValue<PatternMatchIterator> value) {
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
            if (!iterators[current].getValue().hasNext()) {
                return false;
            }
        }
        return true;
    }

    @Override public int next() {
        if (current != -1) {
            // Offered back only if that source still has matches, so exhausted sources drop out
            // for good.
            enqueueIfNotEmpty(iterators[current]);
            current = -1;
        }
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        return current = queue.poll().getIndex();
    }

}
