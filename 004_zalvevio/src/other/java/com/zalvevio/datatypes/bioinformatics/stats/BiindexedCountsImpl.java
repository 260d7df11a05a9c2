/*
 * Holds one IndexedCounts per outer index, starting at low and running up to low plus the number
 * of entries. The package constructor finishes each counter in order. writeReplace swaps the
 * object for a BiindexedCountsValue during serialization, and REPLACER rebuilds an instance from
 * that value through the private constructor.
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

final class BiindexedCountsImpl implements BiindexedCounts, Replaceable {
	private final int low;
	private final List<IndexedCounts> subcounts;

	/**
	 * Counter i becomes outer index low plus i; low 10 with three counters covers 10 to 12, and
	 * getHighIndex returns 13.
	 */
	BiindexedCountsImpl(int low, IndexedCounter[] counts) {
		this.low = low;
		subcounts = new ArrayList<IndexedCounts>(counts.length);
		for (int i=0; i<counts.length; i++) {
			subcounts.add(counts[i].finish());
		}
	}
	
	/**
	 * Takes the given list as is; the REPLACER uses this to rebuild from a serialized value.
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
		return low + subcounts.size();
	}
	
	/**
	 * The bounds check runs before the list lookup, so an index outside the range fails here and
	 * does not reach the list.
	 */
	@Override
	public IndexedCounts getCounts(long elementIndex) {
		IndexOutOfBoundsExceptions.checkIndex(elementIndex, getLowIndex(), getHighIndex());
		return subcounts.get((int) elementIndex - low);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		}
		
		if (!(obj instanceof BiindexedCountsImpl)) {
			return false;
		}
		BiindexedCountsImpl that = (BiindexedCountsImpl) obj;
		if (this.low!=that.low) {
			return false;
		}
		
		if (!this.subcounts.equals(that.subcounts)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal instances get equal hashes.
		int result = 19;
		result = 31*result + low;
		result = 31*result + subcounts.hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return "BiindexedCounts[" + low + ", " + subcounts + "]";
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		BiindexedCountsValue val = new BiindexedCountsValue();
		val.low = low;
		val.subcounts = subcounts;
		return val;
	}

	/**
	 * State is not restored in place; deserialization goes through REPLACER.
	 */
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<BiindexedCountsValue>(BiindexedCountsImpl.class, BiindexedCountsValue.class) {
		@Override
		public Replaceable getReplacementFor(BiindexedCountsValue replaceable) {
			return new BiindexedCountsImpl(replaceable.low, (List<IndexedCounts>) replaceable.subcounts);
		}
	};
}
