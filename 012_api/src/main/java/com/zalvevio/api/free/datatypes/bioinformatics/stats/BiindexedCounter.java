package com.zalvevio.api.free.datatypes.bioinformatics.stats;

/**
 * Counts values keyed by a pair of indices; finish collects what has been counted.
 */
public interface BiindexedCounter {
    /**
     * Increases the counted value at the given index by one.
     */
    void inc(long index0, long index1);

    /**
     * Adds the given value to the counted value at the given index.
     */
    void add(long index0, long index1, long value);

    /**
     * Collects the counts created so far in a BiindexedCounts.
     */
    BiindexedCounts finish();
}
