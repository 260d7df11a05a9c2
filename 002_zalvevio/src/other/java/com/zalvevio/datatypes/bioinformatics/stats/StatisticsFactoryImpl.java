/*
 * Hands out the counters for this package: bounded single-index counters choose array or
 * distribution storage from their range, the unbounded one tracks its range as indexes arrive, and
 * two-index counters keep one counter per row. defaultReplacers lists the three REPLACER objects
 * that turn each serializable counts class back from its stored value.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.data.Replacer;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>StatisticsFactoryImpl</code> is an implementation of the {@link StatisticsFactory} interface.
 */
public final class StatisticsFactoryImpl implements StatisticsFactory {
    @Override
    public IndexedCounter createIndexedCounter(long lowIndex, long highIndex) {
        return new AdaptiveIndexedCounter(lowIndex, highIndex);
    }

    @Override
    public IndexedCounter createIndexedCounter() {
        return new AdaptiveIndexedCounter();
    }

    public BiindexedCounter createBiindexedCounter(long lowIndexA, long highIndexA, long lowIndexB, long highIndexB) {
        return new BiindexedCounterImpl(lowIndexA, highIndexA, lowIndexB, highIndexB);
    }

    public static List<Replacer<?>> defaultReplacers() {
        // A fresh list is built on each call, so callers may add to it without affecting other
        // callers.
        List<Replacer<?>> replacers = new ArrayList<Replacer<?>>();
        replacers.add(IndexedCountsBackedByArray.REPLACER);
        replacers.add(IndexedCountsBackedByFrequencyDistribution.REPLACER);
        replacers.add(BiindexedCountsImpl.REPLACER);
        return replacers;
    }
}
