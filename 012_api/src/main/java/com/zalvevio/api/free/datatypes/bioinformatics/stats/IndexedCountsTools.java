package com.zalvevio.api.free.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.FactoryManager;

/**
 * Utilities for IndexedCounter
 *
 */
public final class IndexedCountsTools
{
    private static final StatisticsFactory STATISTICS_FACTORY =
            FactoryManager.getInstance().getStatisticsFactory();

    private IndexedCountsTools() {}

    /**
     * Returns an IndexedCounter in which the entries of a FrequencyDistribution, within the given indices range, have
     * been added.
     *
     * @param fd  the FrequencyDistribution to convert
     * @param min the low-index of the resulting IndexedCounter (included)
     * @param max the high-index of the resulting IndexedCounter (included)
     * @return a new IndexedCounter
     * @throws IllegalArgumentException if min > max
     */
    public static IndexedCounts getIndexedCountsFor(FrequencyDistribution fd, long min, long max)
    {
        if (min > max)
            throw new IllegalArgumentException("min must be <=max");
        // The counter's high index is exclusive, hence max + 1 so max itself is counted.
        IndexedCounter counter = STATISTICS_FACTORY.createIndexedCounter(min, max + 1L);
        for (FrequencyDistribution.Entry entry : fd)
        {
            Long element = entry.getElement();
            // Entries outside [min, max] are skipped, not clamped to the ends.
            if (min <= element && element <= max)
                counter.add(element, entry.getCount());
        }
        return counter.finish();
    }

    /**
     * Returns an IndexedCounter in which the entries of a FrequencyDistribution have been added.
     *
     * @param fd the FrequencyDistribution to convert
     * @return a new IndexedCounter
     */
    public static IndexedCounts getIndexedCountsFor(FrequencyDistribution fd)
    {
        // An empty distribution has no min or max to take, so an empty counter is returned
        // directly.
        if (fd.isEmpty())
            // Return an empty IndexedCounter
            return STATISTICS_FACTORY.createIndexedCounter().finish();
        return getIndexedCountsFor(fd, fd.getMin().longValue(), fd.getMax().longValue());
    }

    /**
     * Returns an IndexedCounter in which the given IndexedCounters have been added.
     *
     * @param in the IndexedCounters to add
     * @return a new IndexedCounter
     */
    public static IndexedCounts add(IndexedCounts... in)
    {
        // Counts at the same index are summed, and the result spans every input's range. No inputs
        // give an empty counter.
        IndexedCounter counter = STATISTICS_FACTORY.createIndexedCounter();
        for (IndexedCounts input : in)
        {
            long i = input.getLowIndex();
            final long n = input.getHighIndex();
            // getHighIndex is exclusive, matching the max + 1 used above.
            for (; i < n; ++i)
            {
                counter.add(i, input.getCount(i));
            }
        }
        return counter.finish();
    }

}
