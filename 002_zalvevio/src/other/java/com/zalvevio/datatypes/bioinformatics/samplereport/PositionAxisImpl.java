package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.PositionAxisValue;

import java.io.ObjectStreamException;

/**
 * An indexed axis of positions, starting at 0 with no upper bound.
 *
 */
final class PositionAxisImpl extends SampleReportIndexedAxis implements Replaceable {

    PositionAxisImpl(String id, String name, String description) {
        super(id, name, description);
    }

    public Long getMinIndex() {
        return new Long(0);
    }

    /**
     * Null means no upper bound.
     */
    public Long getMaxIndex() {
        return null;
    }

    public Class<Integer> getObjectType() {
        return Integer.class;
    }

    @Override
    public Long getObject(long index) {
        // There is no bounds check, so any index, including a negative one, is returned unchanged.
        return index;
    }

    public String getUserString(long index) {
        // Grouping separators follow the default locale; 1234567 prints as "1,234,567" in an
        // English locale.
        return String.format("%,d", index);
    }

    /**
     * An implementation of the classic 'write replace' mechanism to
     * transform instances of this class into value objects.
     *
     * @return a PositionAxisValue representing the content of this object
     * @throws ObjectStreamException
     */
    public Object writeReplace() throws ObjectStreamException {
        PositionAxisValue result = new PositionAxisValue();
        // Only the base indexed state is written, since the bounds are fixed by this class.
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

    static final Replacer<?> REPLACER = new AbstractReplacer<PositionAxisValue>(PositionAxisImpl.class, PositionAxisValue.class) {
        @Override
        public Replaceable getReplacementFor(PositionAxisValue value) {
            return new PositionAxisImpl(value.id, value.name, value.description);
        }
    };

}
