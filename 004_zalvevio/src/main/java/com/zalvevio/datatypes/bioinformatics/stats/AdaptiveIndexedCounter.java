/*
 * Counts occurrences per long index and picks its storage when it is built. The bounded
 * constructor uses a dense array when the range is small and fits in an int, and otherwise a
 * frequency distribution with fixed bounds. The no-argument constructor uses a distribution whose
 * bounds widen as values arrive. Every public call is passed to the chosen delegate, and finish
 * produces either an array-backed or a distribution-backed result.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

final class AdaptiveIndexedCounter implements IndexedCounter {
	private final IndexedCounter delegate;
	
	AdaptiveIndexedCounter(long low, long high) {
		if (useArray(low, high)) {
			delegate = new ArrayIndexedCounter((int) low, (int) high);
		} else {
			delegate = new RangeIndexedCounter(low, high);
		}
	}

	/**
	 * high is exclusive: low 5 and high 20 give a 15-slot array, while low 0 and high 20000 give
	 * the range counter.
	 */
	private static boolean useArray(long low, long high) {
		return high<=Integer.MAX_VALUE && high-low<10000;
	}

	public AdaptiveIndexedCounter() {
		delegate = new GrowingIndexedCounter();
	}
	
	@Override
	public void inc(long elementIndex) {
		delegate.inc(elementIndex);
	}

	@Override
	public void add(long elementIndex, long amount) {
		delegate.add(elementIndex, amount);
	}

	@Override
	public IndexedCounts finish() {
		return delegate.finish();
	}
	
	private static final class ArrayIndexedCounter implements IndexedCounter {
		private final int low;
		private final long[] counts;
	
		public ArrayIndexedCounter(int low, int high) {
			counts = new long[high-low];
			this.low = low;
		}
	
		@Override
		public void inc(long elementIndex) {
			// The index is relative to low, so an element outside the range from low up to high
			// fails with ArrayIndexOutOfBoundsException.
			long index = elementIndex - low;
			counts[(int) index]++;
		}
	
		@Override
		public void add(long elementIndex, long amount) {
			long index = elementIndex - low;
			counts[(int) index] += amount;
		}
	
		@Override
		public IndexedCounts finish() {
			return new IndexedCountsBackedByArray(low, counts);
		}
		
		@Override
		public void addAll(FrequencyDistribution otherDistribution) {
			if (!otherDistribution.isEmpty()) {
				long fromIndex = otherDistribution.getMin();
				long toIndex = otherDistribution.getMax();
				// Each index from the distribution's minimum to its maximum inclusive is read, so
				// the whole span must fall inside this counter's range.
				for (long i=fromIndex; i<=toIndex; i++) {
					long index = i - low;
					counts[(int) index] += otherDistribution.getCount(i);
				}
			}
		}
		
		@Override
		public void addAll(IndexedCounts that) {
			// The other counts' high index is exclusive, so the loop stops one before it.
			for (long i = that.getLowIndex(), max = that.getHighIndex(); i<max; i++) {
				counts[(int) (i - low)] += that.getCount(i);
			}
		}
	}
	
	/**
	 * Stores counts in a frequency distribution and calls updateRange after each add, so
	 * subclasses can track the bounds that finish later reads.
	 */
	private static abstract class BaseIndexedCounter implements IndexedCounter {
		private final FrequencyDistribution frequencies = new FrequencyDistribution();
		
		@Override
		public final void inc(long elementIndex) {
			add(elementIndex, 1);
		}
	
		@Override
		public final void add(long value, long amount) {
			this.frequencies.add(value, amount);
			updateRange(value);
		}
		
		protected abstract void updateRange(long value);
		protected abstract long getLow();
		protected abstract long getHigh();
	
		@Override
		public final IndexedCounts finish() {
			long low = getLow();
			long high = getHigh();
			// Bounds are checked again here: a growing counter that saw only 3 and 7 has low 3 and
			// high 8, so its counts are copied into a 5-slot array result.
			if (useArray(low, high)) {
				ArrayIndexedCounter counts = new ArrayIndexedCounter((int) low, (int) high);
				for (FrequencyDistribution.Entry entry : frequencies) {
					counts.add(entry.getElement(), entry.getCount());
				}
				return counts.finish();
			} else {
				return new IndexedCountsBackedByFrequencyDistribution(low, high, frequencies);
			}
		}
		
		@Override
		public final void addAll(FrequencyDistribution otherDistribution) {
			if (!otherDistribution.isEmpty()) {
				this.frequencies.addAll(otherDistribution);
				updateRange(otherDistribution.getMin());
				updateRange(otherDistribution.getMax());
			}
		}
	
		@Override
		public void addAll(IndexedCounts that) {
			for (long i=that.getLowIndex(), max = that.getHighIndex(); i<max; i++) {
				frequencies.add(i, that.getCount(i));
			}
		}
	}
	
	private static final class RangeIndexedCounter extends BaseIndexedCounter {
		private final long low;
		private final long high;

		public RangeIndexedCounter(long low, long high) {
			this.low = low;
			this.high = high;
		}
		/**
		 * Bounds are fixed by the constructor, so there is nothing to widen.
		 */
		@Override
		protected void updateRange(long value) {
			// Empty
		}
		@Override
		protected long getLow() {
			return low;
		}
		@Override
		protected long getHigh() {
			return high;
		}
	}
	
	/**
	 * min is inclusive and max is stored as value plus one, which matches the exclusive high used
	 * elsewhere; with no values both bounds read as 0.
	 */
	private static final class GrowingIndexedCounter extends BaseIndexedCounter {
		private Long min = null;
		private Long max = null;
		public GrowingIndexedCounter() {
		}
	
		@Override
		protected void updateRange(long value) {
			if (min==null) {
				min = value;
			} else {
				min = Math.min(min, value);
			}
			if (max==null) {
				max = value+1;
			} else {
				max = Math.max(max, value+1);
			}
		}
		
		@Override
		protected long getLow() {
			return min==null ? 0 : min;
		}
		@Override
		protected long getHigh() {
			return max==null ? 0 : max;
		}
	}

	@Override
	public void addAll(FrequencyDistribution otherDistribution) {
		delegate.addAll(otherDistribution);
	}

	@Override
	public void addAll(IndexedCounts that) {
		delegate.addAll(that);
	}
}
