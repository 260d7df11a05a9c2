/*
 * Creates one- and two-dimensional counters, either bounded by index ranges or unbounded, and
 * lists the replacers that rebuild this package's count types from their serialized value forms.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.data.Replacer;

import java.util.ArrayList;
import java.util.List;

public final class StatisticsFactoryImpl implements StatisticsFactory
{
    public IndexedCounter createIndexedCounter(long low, long high)
    {
        return new IndexedCounterImpl(low, high);
    }

    @Override
    public IndexedCounter createIndexedCounter()
    {
        return new IndexedCounterImpl();
    }

    public BiindexedCounter createBiindexedCounter(long low1, long high1, long low2, long high2)
    {
        return new BiindexedCounterImpl(low1, high1, low2, high2);
    }

    public static List<Replacer<?>> getReplacers()
    {
        // A fresh list is built on every call, so callers may change it freely; it always holds
        // these three replacers in this order.
        List<Replacer<?>> replacers = new ArrayList<Replacer<?>>();
        replacers.add(IndexedCountsBackedByArray.REPLACER);
        replacers.add(IndexedCountsBackedByFrequencyDistribution.REPLACER);
        replacers.add(BiindexedCountsImpl.REPLACER);
        return replacers;
    }
}
