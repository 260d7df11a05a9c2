/*
 * Holds finished per-row IndexedCounts for a two-index table, with row i answering for A index low
 * plus i. The package constructor finishes each row counter, while the private one takes a ready
 * list when rebuilding. Serialization writes a BiindexedCountsValue through writeReplace, and
 * REPLACER builds an instance back from such a value.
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
 * Immutable implementation of {@link BiindexedCounts}.
 */
final class BiindexedCountsImpl implements BiindexedCounts, Replaceable {
    private final int low;
    private final List<IndexedCounts> subcounts;

    BiindexedCountsImpl(int low, IndexedCounter[] subcounterArray) {
        this.low = low;
        subcounts = new ArrayList<IndexedCounts>(subcounterArray.length);
        for (int i = 0; i < subcounterArray.length; i++)
            subcounts.add(subcounterArray[i].finish());
    }

    private BiindexedCountsImpl(int low, List<IndexedCounts> subcounts) {
        this.low = low;
        this.subcounts = subcounts;
    }

    public long getLowIndex() {
        return low;
    }

    /**
     * Exclusive bound: with low 10 and three rows, the high index is 13.
     */
    public long getHighIndex() {
        return low + subcounts.size();
    }

    public IndexedCounts getCounts(long index) {
        // The bound check runs first, so index minus low is a valid list position.
        IndexOutOfBoundsExceptions.checkIndex(index, getLowIndex(), getHighIndex());
        return subcounts.get((int) index - low);
    }

    /**
     * Equality needs the same low and equal row lists in the same order; hashCode mixes the same
     * two values, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof BiindexedCountsImpl)) return false;

        BiindexedCountsImpl that = (BiindexedCountsImpl) obj;
        return this.low == that.low && this.subcounts.equals(that.subcounts);
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = result * 31 + low;
        result = result * 31 + subcounts.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "BiindexedCounts[" + low + ", " + subcounts + "]";
    }

    /**
     * Maps a deserialized value back to an instance; the raw List cast lets the value's subcounts
     * be taken as the row counts.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<BiindexedCountsValue>(BiindexedCountsImpl.class, BiindexedCountsValue.class) {
        @Override
        public Replaceable getReplacementFor(BiindexedCountsValue replacement) {
            return new BiindexedCountsImpl(replacement.low, (List) replacement.subcounts);
        }
    };

    /**
     * The value refers to this object's own row list rather than a separate one.
     */
    public Object writeReplace() throws ObjectStreamException {
        BiindexedCountsValue value = new BiindexedCountsValue();
        value.low = low;
        value.subcounts = subcounts;
        return value;
    }

    /**
     * State comes back only through REPLACER building a new instance.
     */
    @Override
    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
}
