/*
 * Stores counts in a dense array whose first slot is index low. The constructor copies the array
 * and computes the total count and the index-weighted sum once, and the average is derived from
 * those two. Serialization writes an IndexedCountsValue, and REPLACER rebuilds through the same
 * constructor, so the totals are computed again.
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

final class IndexedCountsBackedByArray extends AbstractIndexedCounts implements Replaceable {
	private final int low;
	private final long[] counts;
	private final long totalCount;
	private final long sum;
	
	IndexedCountsBackedByArray(int low, long[] counts) {
		this.low = low;
		// ArrayIndexedCounter.finish passes its live array, so the clone keeps later increments to
		// that counter out of this result.
		this.counts = counts.clone();
		totalCount = ArrayTools.sum(this.counts);
		long sum = 0;
		// The sum adds up index times count; low 2 with counts [1, 3] gives 2×1 + 3×3 = 11, a
		// total of 4 and an average of 2.75.
		for (int i=low; i<low+counts.length; i++) {
			sum += i*counts[i-low];
		}
		this.sum = sum;
	}
	
	@Override
	public long getCount(long elementIndex) {
		long index = elementIndex - low;
		// Only the upper side is checked here; an index below low becomes negative and fails on
		// the array access.
		if (index>Integer.MAX_VALUE) {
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
		// If all counts are zero, both sum and total are 0 and the result is NaN.
		return sum / (double) totalCount;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		}
		if (!(obj instanceof IndexedCountsBackedByArray)) {
			return false;
		}
		IndexedCountsBackedByArray that = (IndexedCountsBackedByArray) obj;
		if (this.low!=that.low) {
			return false;
		}
		if (this.totalCount!=that.totalCount) {
			return false;
		}
		if (!Arrays.equals(this.counts, that.counts)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = 19;
		result = 31*result + (int) low;
		result = 31*result + Arrays.hashCode(counts);
		return result;
	}
	
	@Override
	public String toString() {
		return "IndexedCounts[" + low + ", " + Arrays.toString(counts) + "]";
	}

	@Override
	public FrequencyDistribution asFrequencyDistribution() {
		FrequencyDistribution distribution = new FrequencyDistribution();
		for (int i=0; i<counts.length; i++) {
			// Position i maps back to element i plus low, the reverse of the offset used in
			// getCount.
			distribution.add(i+low, counts[i]);
		}
		return distribution;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		IndexedCountsValue val = new IndexedCountsValue();
		val.low = low;
		val.counts = counts;
		return val;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<IndexedCountsValue>(IndexedCountsBackedByArray.class, IndexedCountsValue.class) {
		@Override
		public Replaceable getReplacementFor(IndexedCountsValue replaceable) {
			return new IndexedCountsBackedByArray(replaceable.low, replaceable.counts);
		}
	};
}
