/*
 * Wraps a typed table model so it can serve as a table in a sample report. Equality and the hash
 * code both come from the wrapped model. Serialization turns the table into a
 * SampleReportTableValue holding the model, and REPLACER casts the model back when reading it.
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

    /**
     * Set once in the constructor and never reassigned here.
     */
    private TypedClcTableModel clcTableModel;

    public SampleReportTableImpl(TypedClcTableModel table) {
        Null.check(table);
        this.clcTableModel = table;
    }

    /**
     * With one field this gives 31 + the model's hash.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + clcTableModel.hashCode();
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class; the class is not final, so a subclass instance never equals a
        // plain one.
        if (getClass() != obj.getClass())
            return false;
        SampleReportTableImpl other = (SampleReportTableImpl) obj;
        if (!clcTableModel.equals(other.clcTableModel))
            return false;
        return true;
    }

    public Object writeReplace() throws ObjectStreamException {
        SampleReportTableValue value = new SampleReportTableValue();
        value.clcTableModel = clcTableModel;
        return value;
    }

    /**
     * Deserialization builds a new table through REPLACER instead.
     */
    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTableValue>(SampleReportTableImpl.class, SampleReportTableValue.class) {
        public Replaceable getReplacementFor(SampleReportTableValue replace) {
            // A stored model of another type fails this cast with ClassCastException, and a null
            // one fails the constructor's check.
            return new SampleReportTableImpl((TypedClcTableModel) replace.clcTableModel);
        }
    };

    @Override
    public TypedClcTableModel getTableModel() {
        return clcTableModel;
    }
}
