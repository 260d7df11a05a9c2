/*
 * Counts over a two-dimensional index by keeping one IndexedCounter per first index, each covering
 * the same second-index range. The constructor sizes the row array as high1 - low1, add and inc
 * route by n1 - low, and finish turns every row counter into a BiindexedCountsImpl.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;

/**
 * Simple implementation of {@link BiindexedCounter}.
 */
final class BiindexedCounterImpl implements BiindexedCounter {

	private final IndexedCounter[] subcounts;
	private final int low;

	BiindexedCounterImpl(long low1, long high1, long low2, long high2) {
		this.low = checkInt(low1);
		checkInt(high1);
		// For example low1 = 5 and high1 = 8 give three rows for first indices 5, 6 and 7, and n1
		// = 7 then goes to row 2.
		subcounts = new IndexedCounter[(int) (high1 - low1)];
		for (int i = 0; i < subcounts.length; i++) {
			subcounts[i] = new IndexedCounterImpl(low2, high2);
		}
	}

	private int checkInt(long n) {
		IndexOutOfBoundsExceptions.checkIndex(n, 0, Integer.MAX_VALUE);
		return (int) n;
	}

	@Override
	public void add(long n1, long n2, long amount) {
		subcounts[checkInt(n1 - low)].add(n2, amount);
	}

	@Override
	public void inc(long n1, long n2) {
		subcounts[checkInt(n1 - low)].inc(n2);
	}

	@Override
	public BiindexedCounts finish() {
		return new BiindexedCountsImpl(low, subcounts);
	}
}
