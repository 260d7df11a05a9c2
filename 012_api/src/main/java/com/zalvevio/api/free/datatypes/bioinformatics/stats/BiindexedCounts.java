package com.zalvevio.api.free.datatypes.bioinformatics.stats;

/**
 * Counts keyed by index pairs; getCounts fixes index0 and gives the counts along index1.
 */
public interface BiindexedCounts {
    /**
     * Returns the lowest index for which the counter has data.
     */
    long getLowIndex();

    /**
     * Returns the highest index for which the counter has data.
     */
    long getHighIndex();

    /**
     * Returns an IndexedCounts object representing all the counts with the given index0 value.
     */
    IndexedCounts getCounts(long index0);
}
