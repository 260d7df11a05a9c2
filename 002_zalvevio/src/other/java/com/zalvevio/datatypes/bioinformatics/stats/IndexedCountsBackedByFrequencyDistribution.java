/*
 * Wraps a FrequencyDistribution together with explicit low and high bounds, for counts whose range
 * is too wide or unknown for an array. Counts, total, sum and average are read from the
 * distribution on each call, while the bounds come only from the constructor. Serialization writes
 * an IndexedCountsBackedByFrequencyDistributionValue, and REPLACER rebuilds an instance from it.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.stats.IndexedCountsBackedByFrequencyDistributionValue;

import java.io.ObjectStreamException;

/**
 * Implementation of {@link com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts} using
 * {@link FrequencyDistribution} as the internal representation.
 * Counts are allowed to be in the range {@link Long#MIN_VALUE} to {@link Long#MAX_VALUE}.
 */
final class IndexedCountsBackedByFrequencyDistribution extends AbstractIndexedCounts implements Replaceable {

    private long low;
    private long high;
    private FrequencyDistribution frequencyDistribution;

    /**
     * The distribution is held by reference; in FrequencyCounterBase.finish it is the counter's
     * own distribution, so later adds to that counter would show here.
     */
    public IndexedCountsBackedByFrequencyDistribution(long low, long high, FrequencyDistribution frequencyDistribution) {
        this.low = low;
        this.high = high;
        this.frequencyDistribution = frequencyDistribution;
    }

    @Override
    public long getLowIndex() {
        return low;
    }

    @Override
    public long getHighIndex() {
        return high;
    }

    @Override
    public long getCount(long index) {
        // No range check: indexes outside low and high are answered by the distribution directly.
        return frequencyDistribution.getCount(index);
    }

    public long getTotalCount() {
        return frequencyDistribution.getCummulativeCount();
    }

    public long getSum() {
        return frequencyDistribution.getSum();
    }

    public double getAverage() {
        return frequencyDistribution.getAverage();
    }

    @Override
    public FrequencyDistribution asFrequencyDistribution() {
        // Returns a new distribution built from the held one, not the held instance.
        return new FrequencyDistribution(frequencyDistribution);
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<IndexedCountsBackedByFrequencyDistributionValue>(IndexedCountsBackedByFrequencyDistribution.class, IndexedCountsBackedByFrequencyDistributionValue.class) {
        @Override
        public Replaceable getReplacementFor(IndexedCountsBackedByFrequencyDistributionValue replacement) {
            return new IndexedCountsBackedByFrequencyDistribution(replacement.low, replacement.high, (FrequencyDistribution) replacement.frequencyDistribution);
        }
    };

    /**
     * The value refers to the held distribution itself rather than a separate one.
     */
    public Object writeReplace() throws ObjectStreamException {
        IndexedCountsBackedByFrequencyDistributionValue value = new IndexedCountsBackedByFrequencyDistributionValue();
        value.low = low;
        value.high = high;
        value.frequencyDistribution = frequencyDistribution;
        return value;
    }

    /**
     * Only REPLACER restores state, by constructing a new instance.
     */
    @Override
    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
}
