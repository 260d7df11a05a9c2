/*
 * Counts occurrences per long index and, when finished, yields IndexedCounts backed by a dense
 * array if the range is small or by a FrequencyDistribution otherwise. The outer class picks a
 * delegate at construction and forwards every call to it. A known range whose span is under
 * ARRAY_THRESHOLD and whose high is at most Integer.MAX_VALUE gets a long array. Wider ranges and
 * the no-argument constructor use a frequency distribution, whose subclasses report the range
 * through getLow and getHigh so that finish can still convert to an array.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;

final class IndexedCounterImpl implements IndexedCounter {

	/**
	 * Spans below this many indices are stored in a plain array; for example 0..500 uses an array
	 * and 0..20000 a frequency distribution.
	 */
	private static final long ARRAY_THRESHOLD = 10000;

	private final IndexedCounter delegate;

	IndexedCounterImpl(long low, long high) {
		if (withinArrayThreshold(low, high)) {
			delegate = new IndexCounterArray((int) low, (int) high);
		} else {
			delegate = new IndexCounterBackedByFrequencyDistribution(low, high);
		}
	}

	private static boolean withinArrayThreshold(long low, long high) {
		// high is exclusive. The first check lets high be cast to int, and the span check keeps
		// the array under the threshold.
		return high <= Integer.MAX_VALUE && high - low < ARRAY_THRESHOLD;
	}


	// for counters whose index range is not known in advance; the range is tracked as values are added,
	// and finish() converts to an array when the final range is within the array threshold
	public IndexedCounterImpl() {
		delegate = new IndexCounterBackedByFrequencyDistributionDynamicRange();
	}

	@Override
	public void inc(long n) {
		delegate.inc(n);
	}

	@Override
	public void add(long n, long count) {
		delegate.add(n, count);
	}

	@Override
	public IndexedCounts finish() {
		return delegate.finish();
	}

	private static final class IndexCounterArray implements IndexedCounter {

		private final int low;
		private final long[] counts;

		public IndexCounterArray(int low, int high) {
			// Slot i holds the count for index low + i; an index outside low..high-1 makes the
			// array access throw.
			this.counts = new long[high - low];
			this.low = low;
		}

		@Override
		public void inc(long n) {
			final long index = n - low;
			counts[(int) index]++;
		}

		@Override
		public void add(long n, long count) {
			final long index = n - low;
			counts[(int) index] += count;
		}

		@Override
		public IndexedCounts finish() {
			// The array is handed over, and IndexedCountsBackedByArray clones it, so later adds
			// here do not change the result.
			return new IndexedCountsBackedByArray(low, counts);
		}

		@Override
		public void addAll(FrequencyDistribution fd) {
			// An empty distribution adds nothing and returns before its bounds are read.
			if (fd.isEmpty()) {
				return;
			}
			long i = fd.getMin();
			for (long n = fd.getMax(); i < n; i++) {
				long index = i - low;
				counts[(int) index] += fd.getCount(i);
			}
		}

		@Override
		public void addAll(IndexedCounts counts) {
			// Walks every index of the given counts, which must all fall inside this array's
			// range.
			long i = counts.getLowIndex();
			for (long n = counts.getHighIndex(); i < n; i++) {
				this.counts[(int) (i - low)] += counts.getCount(i);
			}
		}
	}

	private abstract static class AbstractIndexCounterBackedByFrequencyDistribution implements IndexedCounter {

		private final FrequencyDistribution frequencyDistribution = new FrequencyDistribution();

		@Override
		public final void inc(long n) {
			add(n, 1);
		}

		@Override
		public final void add(long n, long count) {
			frequencyDistribution.add(n, count);
			// The hook runs after each add, so a dynamic range covers every index seen.
			valueAtIndexChanged(n);
		}

		@Override
		public final IndexedCounts finish() {
			final long low = getLow();
			final long high = getHigh();
			// For example, adds at 3 and 7 in a dynamic counter give low 3 and high 8, a span of
			// 5, so the counts are copied into a 5-slot array. A dynamic counter with nothing
			// added reports 0 and 0 and yields an empty array.
			if (withinArrayThreshold(low, high)) {
				IndexCounterArray indexCounterArray = new IndexCounterArray((int) low, (int) high);
				for (FrequencyDistribution.Entry current : frequencyDistribution) {
					indexCounterArray.add(current.getElement(), current.getCount());
				}
				return indexCounterArray.finish();
			}
			return new IndexedCountsBackedByFrequencyDistribution(low, high, frequencyDistribution);
		}

		@Override
		public final void addAll(FrequencyDistribution fd) {
			if (!fd.isEmpty()) {
				frequencyDistribution.addAll(fd);
				// Reporting only the minimum and maximum is enough for range tracking, since every
				// other index lies between them.
				valueAtIndexChanged(fd.getMin());
				valueAtIndexChanged(fd.getMax());
			}
		}

		@Override
		public void addAll(IndexedCounts counts) {
			long i = counts.getLowIndex();
			for (long n = counts.getHighIndex(); i < n; i++) {
				frequencyDistribution.add(i, counts.getCount(i));
			}
			// Only a non-empty range is reported; high is exclusive, hence the last index is high
			// - 1.
			if (counts.getLowIndex() < counts.getHighIndex()) {
				valueAtIndexChanged(counts.getLowIndex());
				valueAtIndexChanged(counts.getHighIndex() - 1);
			}
		}

		protected abstract void valueAtIndexChanged(long index);

		protected abstract long getLow();

		protected abstract long getHigh();
	}

	private static final class IndexCounterBackedByFrequencyDistribution extends AbstractIndexCounterBackedByFrequencyDistribution {

		private final long low;
		private final long high;

		public IndexCounterBackedByFrequencyDistribution(long low, long high) {
			this.low = low;
			this.high = high;
		}

		/**
		 * Nothing to track, since the range was fixed at construction.
		 */
		@Override
		protected void valueAtIndexChanged(long index) {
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

	private static final class IndexCounterBackedByFrequencyDistributionDynamicRange extends AbstractIndexCounterBackedByFrequencyDistribution {

		private Long low = null;
		private Long high = null;

		public IndexCounterBackedByFrequencyDistributionDynamicRange() {
		}

		@Override
		protected void valueAtIndexChanged(long index) {
			if (low == null) {
				low = index;
			} else {
				low = Math.min(low, index);
			}
			if (high == null) {
				// high is stored exclusive, one past the largest index seen.
				high = index + 1;
			} else {
				high = Math.max(high, index + 1);
			}
		}

		@Override
		protected long getLow() {
			// Zero when nothing was added, giving the empty range 0..0.
			return low == null ? 0 : low;
		}

		@Override
		protected long getHigh() {
			return high == null ? 0 : high;
		}
	}

	@Override
	public void addAll(FrequencyDistribution fd) {
		delegate.addAll(fd);
	}

	@Override
	public void addAll(IndexedCounts counts) {
		delegate.addAll(counts);
	}
}
