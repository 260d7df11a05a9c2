package com.zalvevio.api.free.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;

/**
 * List of counts indexed by non-negative integers.
 */
public interface IndexedCounts {
    /**
     * Returns the lowest index for which the counter has data.
     */
    public long getLowIndex();

    /**
     * Returns the highest index for which the counter has data.
     */
    public long getHighIndex();

    /**
     * Returns the count of the given index.
     */
    public long getCount(long index);

    /**
     * Returns the total number of counts (the sum of the counts for each index).
     */
    public long getTotalCount();

    /**
     * Returns the sum of the product of the index and count for each index:
     * sum((long)index*count(index))
     */
    long getSum();

    /**
     * Returns the average value:
     * sum((long)index*count(index))/getTotalCount();
     */
    public double getAverage();

    /**
     * Returns a FrequencyDistribution containing the elements of this indexed counts with non-zero counts.
     */
    public FrequencyDistribution asFrequencyDistribution();


    /**
     * Returns true if the contents of rhs is exactly equal to this. Null is not permitted.
     */
    public boolean sameContentsAs(IndexedCounts rhs);
}
