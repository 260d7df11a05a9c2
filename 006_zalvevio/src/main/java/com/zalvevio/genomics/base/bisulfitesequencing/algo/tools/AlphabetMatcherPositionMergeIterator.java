/*
 * Merges several AlphabetMatcherPositionIterators by position and returns, on each call, the list
 * index of the iterator whose current match comes first, with ties broken by strand. The returned
 * iterator is held back as previous and goes back into the priority queue only on the following
 * next(), keyed on its position at that time. The caller therefore advances that iterator in
 * between, or the same index comes back.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * Merge iterator for a set of {@link AlphabetMatcherPositionIterator}.<br>
 */
public class AlphabetMatcherPositionMergeIterator implements IntegerIterator {
    private static final int NULL = -1;

    private final PriorityQueue<IndexedElement<AlphabetMatcherPositionIterator>> queue;
    private final IndexedElement<AlphabetMatcherPositionIterator>[] matcherIterators;

    private int previous;


    public AlphabetMatcherPositionMergeIterator(List<AlphabetMatcherPositionIterator> matcherIterators) {
        this.queue = new PriorityQueue<IndexedElement<AlphabetMatcherPositionIterator>>(matcherIterators.size(),
                new Comparator<IndexedElement<AlphabetMatcherPositionIterator>>() {
                    @Override
                    public int compare(IndexedElement<AlphabetMatcherPositionIterator> o1, IndexedElement<AlphabetMatcherPositionIterator> o2) {
                        // Orders by main position ascending, so 120 comes before 135; equal
                        // positions fall back to the strand enum order.
                        int cmp = o1.getElement().getMainPosition() - o2.getElement().getMainPosition();
                        if (cmp != 0) {
                            return cmp;
                        }
                        return o1.getElement().getStrand().compareTo(o2.getElement().getStrand());
                    }
                });
        this.matcherIterators = new IndexedElement[matcherIterators.size()];
        for (int i = 0; i < matcherIterators.size(); i++) {
            this.matcherIterators[i] = new IndexedElement<AlphabetMatcherPositionIterator>(i, matcherIterators.get(i));
            reQueue(this.matcherIterators[i]);
        }
        previous = NULL;
    }

    private void reQueue(IndexedElement<AlphabetMatcherPositionIterator> indexedElement) {
        // Exhausted iterators are dropped for good, so the queue only ever holds iterators that
        // still have a pending match.
        if (indexedElement.getElement().hasNext()) {
            queue.offer(indexedElement);
        }
    }

    @Override
    public boolean hasNext() {
        // The held-back previous iterator is outside the queue, so it has to be checked as well.
        return !queue.isEmpty() || (previous != NULL && matcherIterators[previous].getElement().hasNext());
    }

    @Override
    public int next() {
        if (previous != NULL) {
            reQueue(matcherIterators[previous]);
            previous = NULL;
        }
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        return previous = queue.poll().getIndex();
    }
}
