package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * Merge iterator for lists of alignments (ScatteredLocalAlignment) of reads.<br>
 * The iterator keeps an array of {@code matchListIterators}, one for each list of alignments
 * to be merged, and returns the index of the list holding the next alignment.<br>
 * After {@code next()} is called to retrieve the next element,
 * the iterator pointed out by {@code previous} will be re-queued on the next call to {@code next()}.<br>
 */
public class MatchListMergeIterator implements IntegerIterator {
    private static final Comparator<ScatteredLocalAlignment> CMP = SequenceClusterTools.ALIGNMENT_START_COMPARATOR;
    private static final int NULL = -1;

    private final PriorityQueue<IndexedElement<PeekableIterator<ScatteredLocalAlignment>>> queue;
    private final IndexedElement<PeekableIterator<ScatteredLocalAlignment>>[] matchListIterators;

    private int previous;


    /**
     * Lists are ordered by the start of each list's head alignment. Only peek is called here. The
     * caller consumes the head from the list at the returned index before calling next() again;
     * otherwise that same head is ordered again.
     */
    public MatchListMergeIterator(List<PeekableIterator<ScatteredLocalAlignment>> matchListIterators) {
        this.queue = new PriorityQueue<IndexedElement<PeekableIterator<ScatteredLocalAlignment>>>(matchListIterators.size(),
                new Comparator<IndexedElement<PeekableIterator<ScatteredLocalAlignment>>>() {
                    @Override
                    public int compare(IndexedElement<PeekableIterator<ScatteredLocalAlignment>> o1, IndexedElement<PeekableIterator<ScatteredLocalAlignment>> o2) {
                        // Every queued iterator has an element, because reQueue admits only those
                        // with hasNext, so peek does not throw here.
                        return CMP.compare(o1.getElement().peek(), o2.getElement().peek());
                    }
                });
        this.matchListIterators = new IndexedElement[matchListIterators.size()];
        for (int i = 0; i < matchListIterators.size(); i++) {
            this.matchListIterators[i] = new IndexedElement<PeekableIterator<ScatteredLocalAlignment>>(i, matchListIterators.get(i));
            reQueue(this.matchListIterators[i]);
        }
        previous = NULL;
    }

    private void reQueue(IndexedElement<PeekableIterator<ScatteredLocalAlignment>> indexedElement) {
        if (indexedElement.getElement().hasNext()) {
            queue.offer(indexedElement);
        }
    }

    @Override
    public boolean hasNext() {
        // The previously returned list stays out of the queue until the next call, so its
        // remaining alignments count here.
        return !queue.isEmpty() || (previous != NULL && matchListIterators[previous].getElement().hasNext());
    }

    @Override
    public int next() {
        // Re-queueing waits until the caller has advanced the list; a PriorityQueue keeps an
        // element at its old place if its head changes while queued.
        if (previous != NULL) {
            reQueue(matchListIterators[previous]);
            previous = NULL;
        }
        if (queue.isEmpty()) {
            throw new NoSuchElementException();
        }
        return previous = queue.poll().getIndex();
    }
}
