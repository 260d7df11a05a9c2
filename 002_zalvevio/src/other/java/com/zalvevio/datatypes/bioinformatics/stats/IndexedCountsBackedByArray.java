/*
 * Stores counts for a contiguous index range in a long array, with slot i holding index low plus
 * i. The total count and the index-weighted sum are computed once at construction, so the getters
 * and getAverage only read fixed fields. Serialization writes an IndexedCountsValue, and REPLACER
 * rebuilds an instance through the constructor.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.stats.IndexedCountsValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Immutable implementation of {@link com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts}
 * based on Java arrays.
 */
final class IndexedCountsBackedByArray extends AbstractIndexedCounts implements Replaceable {
    private final int low;
    private final long[] counts;
    private final long totalCount;
    private final long sum;

    IndexedCountsBackedByArray(int low, long[] counts) {
        this.low = low;
        // Cloning means later changes to the caller's array, such as an ArrayCounter that keeps
        // counting, do not reach this object.
        this.counts = counts.clone();
        totalCount = ArrayTools.sum(this.counts);
        long sum = 0;
        // With low 2 and counts {1, 3}, the sum is 2*1 + 3*3 = 11 and the total count is 4.
        for (int i = low; i < low+counts.length; i++) {
            sum += i * counts[i-low];
        }
        this.sum = sum;
    }

    @Override
    public long getCount(long index) {
    	long computedIndex = index - low;
    	// Offsets past Integer.MAX_VALUE are rejected because the int cast would wrap; offsets
    	// within int range that miss the array fail on the array access.
    	if (computedIndex > Integer.MAX_VALUE)
    		throw new IndexOutOfBoundsException();
        return counts[(int)computedIndex];
    }

    @Override
    public long getLowIndex() {
        return low;
    }

    @Override
    public long getHighIndex() {
        return low + counts.length;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getSum() {
        return sum;
    }

    /**
     * With no counts the total is zero, and the double division yields NaN.
     */
    public double getAverage() {
        return (double) sum / (double) totalCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof IndexedCountsBackedByArray)) return false;

        IndexedCountsBackedByArray that = (IndexedCountsBackedByArray) obj;
        // totalCount follows from counts, so the array comparison is what decides equality.
        return this.low == that.low && this.totalCount == that.totalCount && Arrays.equals(this.counts, that.counts);
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = result * 31 + low;
        result = result * 31 + Arrays.hashCode(counts);
        return result;
    }

    @Override
    public String toString() {
        return "IndexedCounts[" + low + ", " + Arrays.toString(counts) + "]";
    }

    @Override
    public FrequencyDistribution asFrequencyDistribution() {
        FrequencyDistribution result = new FrequencyDistribution();
        // Every slot is added, zero counts included.
        for (int i = 0; i < counts.length; i++) {
            result.add(i + low, counts[i]);
        }
        return result;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<IndexedCountsValue>(IndexedCountsBackedByArray.class, IndexedCountsValue.class) {
        @Override
        public Replaceable getReplacementFor(IndexedCountsValue replacement) {
            return new IndexedCountsBackedByArray(replacement.low, replacement.counts);
        }
    };

    /**
     * The value gets the internal array itself; on the way back REPLACER's constructor call clones
     * it again.
     */
    public Object writeReplace() throws ObjectStreamException {
        IndexedCountsValue value = new IndexedCountsValue();
        value.low = low;
        value.counts = counts;
        return value;
    }

    @Override
    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
}
