/*
 * Wraps a typed table model so it can be stored as a sample report table. The model must not be
 * null, equality and hashing delegate to the model, and serialization goes through
 * SampleReportTableValue, with REPLACER casting its stored model back.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.table.SampleReportTable;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public class SampleReportTableImpl implements SampleReportTable, Replaceable {

    private TypedClcTableModel clcTableModel;
    /**
     * Rebuilds the wrapper from the stored model; a null model is rejected by the constructor.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTableValue>(SampleReportTableImpl.class, SampleReportTableValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportTableValue value) {
            return new SampleReportTableImpl((TypedClcTableModel) value.clcTableModel);
        }
    };

    public SampleReportTableImpl(TypedClcTableModel clcTableModel) {
        Null.check(clcTableModel);
        this.clcTableModel = clcTableModel;
    }

    /**
     * The result is 31 plus the model's hash, so it follows the model's own hashing.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + clcTableModel.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class check, so a subclass instance is never equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SampleReportTableImpl other = (SampleReportTableImpl) obj;
        if (!clcTableModel.equals(other.clcTableModel)) {
            return false;
        }
        return true;
    }

    /**
     * Saves only the wrapped model; nothing else is stored.
     */
    public Object writeReplace() throws ObjectStreamException {
        SampleReportTableValue value = new SampleReportTableValue();
        value.clcTableModel = clcTableModel;
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public TypedClcTableModel getTableModel() {
        return clcTableModel;
    }
}
