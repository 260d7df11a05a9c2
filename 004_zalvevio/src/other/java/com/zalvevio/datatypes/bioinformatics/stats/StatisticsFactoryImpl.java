/*
 * Creates statistics counters: indexed counters come from AdaptiveIndexedCounter, bounded or
 * growing, and two-level counters come from BiindexedCounterImpl. createReplacers gathers the
 * replacers that map serialized value objects back to the three counts types.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.data.Replacer;

import java.util.ArrayList;
import java.util.List;

public final class StatisticsFactoryImpl implements StatisticsFactory {
	public IndexedCounter createIndexedCounter(long low, long high) {
		return new AdaptiveIndexedCounter(low, high);
	}
	
	@Override
	public IndexedCounter createIndexedCounter() {
		return new AdaptiveIndexedCounter();
	}
	
	@Override
	public BiindexedCounter createBiindexedCounter(long low, long high, long lowSub, long highSub) {
		return new BiindexedCounterImpl(low, high, lowSub, highSub);
	}

	/**
	 * Builds a new list on each call, holding three replacers.
	 */
	public static List<Replacer<?>> createReplacers() {
		List<Replacer<?>> r = new ArrayList<Replacer<?>>();
		r.add(IndexedCountsBackedByArray.REPLACER);
		r.add(IndexedCountsBackedByFrequencyDistribution.REPLACER);
		r.add(BiindexedCountsImpl.REPLACER);
		return r;
	}
}
