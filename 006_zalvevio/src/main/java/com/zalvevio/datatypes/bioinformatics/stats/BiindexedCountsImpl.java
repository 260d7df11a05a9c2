/*
 * Holds finished per-row counts for a range of first indices starting at low, with the high index
 * derived as low plus the number of rows. getCounts maps a first index to its row, equality and
 * hashing cover low and the row list, and serialization swaps the object for a
 * BiindexedCountsValue that REPLACER turns back into an object through the private constructor.
 */
package com.zalvevio.datatypes.bioinformatics.stats;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.BiindexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.stats.BiindexedCountsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of {@link BiindexedCounts}.
 */
final class BiindexedCountsImpl implements BiindexedCounts, Replaceable {

	private final int low;
	private final List<IndexedCounts> subcounts;

	BiindexedCountsImpl(int low, IndexedCounter[] subcounters) {
		this.low = low;
		// Each counter is finished here, and only the resulting counts are stored, not the
		// counters themselves.
		subcounts = new ArrayList<>(subcounters.length);
		for (int i = 0; i < subcounters.length; i++) {
			subcounts.add(subcounters[i].finish());
		}
	}

	/**
	 * Wraps the list as given; REPLACER uses this constructor when restoring from a stored value.
	 */
	private BiindexedCountsImpl(int low, List<IndexedCounts> subcounts) {
		this.low = low;
		this.subcounts = subcounts;
	}

	@Override
	public long getLowIndex() {
		return low;
	}

	@Override
	public long getHighIndex() {
		// Exclusive bound: low 5 with 3 rows gives 8.
		return low + subcounts.size();
	}

	@Override
	public IndexedCounts getCounts(long n) {
		IndexOutOfBoundsExceptions.checkIndex(n, getLowIndex(), getHighIndex());
		// After the range check, index 7 with low 5 reads row 2.
		return subcounts.get((int) n - low);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof BiindexedCountsImpl)) return false;
		BiindexedCountsImpl other = (BiindexedCountsImpl) obj;
		return low == other.low && subcounts.equals(other.subcounts);
	}

	@Override
	public int hashCode() {
		int result = 19;
		// Uses the same two fields that equals compares, so equal objects hash alike.
		result = 31 * result + low;
		result = 31 * result + subcounts.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "BiindexedCounts[" + low + ", " + subcounts + "]";
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		BiindexedCountsValue value = new BiindexedCountsValue();
		value.low = this.low;
		value.subcounts = this.subcounts;
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	final static Replacer<?> REPLACER = new AbstractReplacer<BiindexedCountsValue>(BiindexedCountsImpl.class,
			BiindexedCountsValue.class) {
		@Override
		public Replaceable getReplacementFor(BiindexedCountsValue value) {
			// The raw List cast lets the stored subcounts serve directly as the row list.
			return new BiindexedCountsImpl(value.low, (List) value.subcounts);
		}
	};
}
