package com.zalvevio.api.free.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;

/**
 * Counts the number of times integers from a certain (non-negative) interval appear.
 */
public interface IndexedCounter {
    /**
     * Increases the counted value at the given index by one.
     */
    public void inc(long index);

    /**
     * Adds the given value to the counted value at the given index.
     */
    public void add(long index, long value);

    /**
     * Collects the counts created so far in an IndexedCounts.
     */
    public IndexedCounts finish();


    /**
     * Adds the count of every element in the distribution to this counter.
     */
    void addAll(FrequencyDistribution frequencyDistribution);


    /**
     * Adds every count of the given IndexedCounts to this counter.
     */
    void addAll(IndexedCounts indexedCounts);
}
