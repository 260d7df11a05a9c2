/*
 * Freezes counts for a contiguous range of indices into an array and precomputes the total count
 * and the index-weighted sum, from which the average is derived. It converts back to a
 * FrequencyDistribution on request and serializes through IndexedCountsValue, with REPLACER
 * rebuilding the object through the constructor so that the totals are recomputed.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.stats.IndexedCountsValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * {@link IndexedCounts} based on an array.
 */
final class IndexedCountsBackedByArray extends AbstractIndexedCounts implements Replaceable {

	private final int low;
	private final long[] counts;

	private final long totalCount;
	private final long sum;

	IndexedCountsBackedByArray(int low, long[] counts) {
		this.low = low;
		// The clone keeps later changes to the caller's array out of this object.
		this.counts = counts.clone();
		totalCount = ArrayTools.sum(this.counts);
		long sum = 0;
		// Adds index times count: low 2 with counts {1, 3} gives total 4 and sum 2·1 + 3·3 = 11,
		// so the average is 2.75.
		for (int i = low; i < low + counts.length; i++) {
			sum += i * counts[i - low];
		}
		this.sum = sum;
	}

	@Override
	public long getCount(long n) {
		final long index = n - low;
		// Indexes beyond int range are rejected before the cast; any other index outside
		// low..high-1 makes the array access throw.
		if (index > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException();
		}
		return counts[(int) index];
	}

	@Override
	public long getLowIndex() {
		return low;
	}

	@Override
	public long getHighIndex() {
		return low + counts.length;
	}

	@Override
	public long getTotalCount() {
		return totalCount;
	}

	@Override
	public long getSum() {
		return sum;
	}

	@Override
	public double getAverage() {
		// With no counts this is 0 divided by 0 in double arithmetic, which yields NaN.
		return (double) sum / totalCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof IndexedCountsBackedByArray)) return false;
		IndexedCountsBackedByArray other = (IndexedCountsBackedByArray) obj;
		// totalCount follows from the counts, so the array comparison decides; hashCode uses only
		// low and the array, which stays consistent with this.
		return low == other.low && totalCount == other.totalCount && Arrays.equals(counts, other.counts);
	}

	@Override
	public int hashCode() {
		int result = 19;
		result = 31 * result + low;
		result = 31 * result + Arrays.hashCode(counts);
		return result;
	}

	@Override
	public String toString() {
		return "IndexedCounts[" + low + ", " + Arrays.toString(counts) + "]";
	}

	@Override
	public FrequencyDistribution asFrequencyDistribution() {
		FrequencyDistribution fd = new FrequencyDistribution();
		for (int i = 0; i < counts.length; i++) {
			// Every slot is added, zero counts included.
			fd.add(i + low, counts[i]);
		}
		return fd;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		IndexedCountsValue value = new IndexedCountsValue();
		value.low = this.low;
		// The internal array is passed to the value as is.
		value.counts = this.counts;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<IndexedCountsValue>(IndexedCountsBackedByArray.class,
			IndexedCountsValue.class) {
		@Override
		public Replaceable getReplacementFor(IndexedCountsValue value) {
			return new IndexedCountsBackedByArray(value.low, value.counts);
		}
	};
}
