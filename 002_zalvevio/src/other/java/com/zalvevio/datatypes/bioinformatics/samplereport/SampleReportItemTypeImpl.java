/*
 * An immutable report item type identified by its id, with a name and an optional description.
 * Equality and hashing use the id alone, so two types with the same id but different names count
 * as the same. writeReplace copies all three fields into a SampleReportTypeValue, and REPLACER
 * rebuilds an instance from them.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTypeValue;

import java.io.ObjectStreamException;

final class SampleReportItemTypeImpl implements SampleReportItemType, Replaceable {

    private final String id;
    private final String name;
    private final String description;

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTypeValue>(SampleReportItemTypeImpl.class, SampleReportTypeValue.class) {
        @Override
        public Replaceable getReplacementFor(SampleReportTypeValue value) {
            return new SampleReportItemTypeImpl(value.id, value.name, value.description);
        }
    };

    /**
     * The id and name must not be null; the description may be null.
     */
    SampleReportItemTypeImpl(String id, String name, String description) {
        Null.check(id);
        Null.check(name);
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Accepts any SampleReportItemType implementation and compares ids only; name and description
     * are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SampleReportItemType)) {
            return false;
        }
        SampleReportItemType that = (SampleReportItemType) o;
        return this.getId().equals(that.getId());
    }

    @Override
    public int hashCode() {
        // Based on the id alone, to agree with equals: for id "x" the hash is 31*19 +
        // "x".hashCode().
        int hash = 19;
        int prime = 31;
        hash = prime * hash + id.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // A null description prints as "null".
        return "SampleReportType[" + id + ", " + name + ", " + description + "]";
    }

    public Object writeReplace() throws ObjectStreamException {
        SampleReportTypeValue v = new SampleReportTypeValue();
        v.id = id;
        v.name = name;
        v.description = description;
        return v;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
}
