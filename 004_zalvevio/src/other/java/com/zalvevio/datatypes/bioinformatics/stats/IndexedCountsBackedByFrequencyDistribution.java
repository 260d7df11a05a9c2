/*
 * Presents a frequency distribution as indexed counts with explicit low and high bounds; counters
 * use it when a range is too wide for an array. Counts, totals, sum and average all come from the
 * distribution, and the bounds are only stored and reported. Serialization goes through a value
 * object, and REPLACER rebuilds an instance from it.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.stats.IndexedCountsBackedByFrequencyDistributionValue;

import java.io.ObjectStreamException;

final class IndexedCountsBackedByFrequencyDistribution extends AbstractIndexedCounts implements Replaceable {
	private long low;
	private long high;
	private FrequencyDistribution frequencyDistribution; 

	/**
	 * The distribution is kept as given; BaseIndexedCounter.finish hands over its own frequencies
	 * object here.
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

	/**
	 * The lookup does not check low and high, so any index is passed to the distribution.
	 */
	@Override
	public long getCount(long elementIndex) {
		return frequencyDistribution.getCount(elementIndex);
	}

	@Override
	public long getTotalCount() {
		return frequencyDistribution.getCummulativeCount();
	}

	@Override
	public long getSum() {
		return frequencyDistribution.getSum();
	}

	@Override
	public double getAverage() {
		return frequencyDistribution.getAverage();
	}

	@Override
	public FrequencyDistribution asFrequencyDistribution() {
		// Builds a new distribution from the stored one instead of returning the stored object.
		return new FrequencyDistribution(frequencyDistribution);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		IndexedCountsBackedByFrequencyDistributionValue v = new IndexedCountsBackedByFrequencyDistributionValue();
		v.low = low;
		v.high = high;
		v.frequencyDistribution = frequencyDistribution;
		return v;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The value's distribution field is cast back to FrequencyDistribution when the instance is
	 * rebuilt.
	 */
	static final Replacer<?> REPLACER = new AbstractReplacer<IndexedCountsBackedByFrequencyDistributionValue>(IndexedCountsBackedByFrequencyDistribution.class, IndexedCountsBackedByFrequencyDistributionValue.class) {
		@Override
		public Replaceable getReplacementFor(IndexedCountsBackedByFrequencyDistributionValue v) {
			return new IndexedCountsBackedByFrequencyDistribution(v.low, v.high, (FrequencyDistribution) v.frequencyDistribution);
		}
	};

}
