/*
 * Wraps a frequency distribution as an indexed-counts object over a fixed low..high index range,
 * and answers count, total, sum and average queries by delegating to that distribution. For
 * serialization it swaps itself for a plain value object holding the range and the distribution.
 * The static replacer turns such a value back into a new instance, while restoreState throws, so
 * rebuilding goes only through the replacer.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.stats.IndexedCountsBackedByFrequencyDistributionValue;

import java.io.ObjectStreamException;

final class IndexedCountsBackedByFrequencyDistribution extends AbstractIndexedCounts implements Replaceable
{
    /**
     * Range reported to callers and saved by writeReplace; the constructor stores both bounds as
     * given, without comparing them.
     */
    private long low, high;
    private FrequencyDistribution frequencyDistribution;
    public IndexedCountsBackedByFrequencyDistribution(long low, long high, FrequencyDistribution frequencyDistribution)
    {
        this.low = low;
        this.high = high;
        this.frequencyDistribution = frequencyDistribution;
    }

    @Override
    public long getLowIndex()
    {
        return low;
    }

    @Override
    public long getHighIndex()
    {
        return high;
    }

    @Override
    public long getCount(long index)
    {
        // Answered by the distribution alone; low and high play no part in this lookup.
        return frequencyDistribution.getCount(index);
    }

    public long getTotalCount()
    {
        return frequencyDistribution.getCummulativeCount();
    }

    public long getSum()
    {
        return frequencyDistribution.getSum();
    }

    public double getAverage()
    {
        return frequencyDistribution.getAverage();
    }

    @Override
    public FrequencyDistribution asFrequencyDistribution()
    {
        // A new FrequencyDistribution is built from the backing one on every call, so the caller
        // receives a different instance from the one held here.
        return new FrequencyDistribution(frequencyDistribution);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        // The value carries the same distribution reference held by this object, along with both
        // bounds.
        IndexedCountsBackedByFrequencyDistributionValue value = new IndexedCountsBackedByFrequencyDistributionValue();
        value.low = low;
        value.high = high;
        value.frequencyDistribution = frequencyDistribution;

        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
        throw new UnsupportedOperationException();
    }

    final static Replacer<?> REPLACER = new AbstractReplacer<IndexedCountsBackedByFrequencyDistributionValue>(IndexedCountsBackedByFrequencyDistribution.class, IndexedCountsBackedByFrequencyDistributionValue.class)
    {
        @Override
        public Replaceable getReplacementFor(IndexedCountsBackedByFrequencyDistributionValue value)
        {
            // Counterpart of writeReplace: the stored distribution field is cast back to
            // FrequencyDistribution, and the bounds are passed through unchanged.
            return new IndexedCountsBackedByFrequencyDistribution(value.low, value.high, (FrequencyDistribution) value.frequencyDistribution);
        }
    };
}
