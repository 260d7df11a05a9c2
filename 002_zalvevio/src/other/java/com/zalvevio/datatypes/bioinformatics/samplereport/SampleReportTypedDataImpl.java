/*
 * Pairs a report item type with any data object and lets callers read the data back, cast to a
 * class they name. Equality and hashing cover both fields. For serialization, writeReplace stores
 * both fields in a SampleReportTypedDataValue. REPLACER rebuilds an instance from that value
 * through a private constructor, which casts the stored type back to SampleReportItemType.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTypedDataValue;

import java.io.ObjectStreamException;

public final class SampleReportTypedDataImpl implements SampleReportTypedData, Replaceable {

    private final SampleReportItemType sampleReportItemType;

    private final Object data;

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTypedDataValue>(SampleReportTypedDataImpl.class, SampleReportTypedDataValue.class) {

        @Override
        public Replaceable getReplacementFor(final SampleReportTypedDataValue v) {
            // Goes through the private constructor, which does not call Null.check.
            return new SampleReportTypedDataImpl(v);
        }
    };

    public SampleReportTypedDataImpl(final SampleReportItemType type, final Object data) {
        Null.check(type, data);
        sampleReportItemType = type;
        this.data = data;
    }

    private SampleReportTypedDataImpl(final SampleReportTypedDataValue value) {
        // The value's sampleReportType is cast when read, so a stored object of another type fails
        // here with ClassCastException.
        sampleReportItemType = (SampleReportItemType) value.sampleReportType;
        data = value.data;
    }

    public SampleReportItemType getReportType() {
        return sampleReportItemType;
    }

    /**
     * dataClass is not used. The cast is unchecked, so a wrong class is not caught here but at the
     * caller, with ClassCastException, where the result is used as T.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(final Class<T> dataClass) {
        // assumes that data is correct
        return (T) data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 * (31 + data.hashCode()) + type.hashCode(); both fields are dereferenced,
        // so both must be non-null.
        result = prime * result + data.hashCode();
        result = prime * result + sampleReportItemType.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        try {
            if (this == obj) {
                return true;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (obj == null) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (getClass() != obj.getClass()) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        final SampleReportTypedDataImpl other = (SampleReportTypedDataImpl) obj;
        try {
            // data is compared first, using its own equals, so the data object's class decides
            // what counts as equal.
            if (!data.equals(other.data)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        try {
            if (!sampleReportItemType.equals(other.sampleReportItemType)) {
                return false;
            }
        } catch (final UnsupportedOperationException e) {
            throw e;
        }
        return true;
    }

    public Object writeReplace() throws ObjectStreamException {
        final SampleReportTypedDataValue value = new SampleReportTypedDataValue();
        value.sampleReportType = sampleReportItemType;
        value.data = data;
        return value;
    }

    public void restoreState(final Object state) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the runtime class of the stored object, which may be a subtype of the class a caller
     * passes to getData.
     */
    public Class<?> getDataType() {
        return data.getClass();
    }
}
