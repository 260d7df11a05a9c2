package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.PercentageAxisValue;

import java.io.ObjectStreamException;

/**
 * An indexed axis of percentages from 0 to 100.
 *
 */
final class PercentageAxisImpl extends SampleReportIndexedAxis implements Replaceable {

    /**
     * Range 0 to 100, both ends inclusive.
     */
    PercentageAxisImpl(String id, String name, String description) {
        super(id, name, description);
    }

    public Long getMinIndex() {
        return new Long(0);
    }

    public Long getMaxIndex() {
        return new Long(100);
    }

    public Class<Double> getObjectType() {
        return Double.class;
    }

    @Override
    public Double getObject(long index) {
        // Indices outside 0 to 100 throw, matching getMinIndex and getMaxIndex.
        IndexOutOfBoundsExceptions.checkIndexInclusive(index, 0L, 100L);
        return 1.0/index;
    }

    public String getUserString(long index) {
        // "%%" prints a literal percent sign; index 42 gives "42%".
        return String.format("%d%%", index);
    }

    /**
     * An implementation of the classic 'write replace' mechanism to
     * transform instances of this class into value objects.
     *
     * @return a PercentageAxisValue representing the content of this object
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        PercentageAxisValue result = new PercentageAxisValue();
        // Only the state held by the base indexed axis is written; the range is fixed by this
        // class.
        super.copyIndexedTo(result);
        return result;
    }

    /**
     * Not supported; always throws an UnsupportedOperationException.
     */
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<PercentageAxisValue>(PercentageAxisImpl.class, PercentageAxisValue.class) {
        @Override
        public Replaceable getReplacementFor(PercentageAxisValue value) {
            // The range needs no restoring because it is hard coded.
            return new PercentageAxisImpl(value.id, value.name, value.description);
        }
    };

}
