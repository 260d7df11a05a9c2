/*
 * Counts pairs of indexes as one AdaptiveIndexedCounter per A index, each built with the same B
 * bounds. add and inc pick the row by subtracting the low A bound, and finish turns every row into
 * immutable counts.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;

/**
 * Mutable implementation of {@link BiindexedCounter}. Can handle
 * int-ranges for both axes.
 */
final class BiindexedCounterImpl implements BiindexedCounter {
    private final IndexedCounter[] counters;
    private final int low;

    BiindexedCounterImpl(long lowIndexA, long highIndexA, long lowIndexB, long highIndexB) {
        this.low = toArrayIndex(lowIndexA);
        // Called only for its range check on the upper A bound; the returned value is discarded.
        toArrayIndex(highIndexA);
        counters = new IndexedCounter[(int) (highIndexA - lowIndexA)];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = new AdaptiveIndexedCounter(lowIndexB, highIndexB);
        }
    }

    private int toArrayIndex(long index) {
        IndexOutOfBoundsExceptions.checkIndex(index, 0L, Integer.MAX_VALUE);
        return (int) index;
    }

    public void add(long indexA, long indexB, long increment) {
        // With a low A bound of 10, an A index of 12 selects row 2 before the B index goes to that
        // row's counter.
        counters[toArrayIndex(indexA - low)].add(indexB, increment);
    }

    public void inc(long indexA, long indexB) {
        counters[toArrayIndex(indexA - low)].inc(indexB);
    }

    public BiindexedCounts finish() {
        return new BiindexedCountsImpl(low, counters);
    }

}
