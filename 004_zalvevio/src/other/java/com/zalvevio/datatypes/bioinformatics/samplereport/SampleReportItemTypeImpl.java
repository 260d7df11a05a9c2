/*
 * Describes an immutable report item type with an id, a name and an optional description. Identity
 * rests on the id alone: equals accepts any SampleReportItemType with the same id, and the hash
 * code depends only on the id. writeReplace converts the type to a SampleReportTypeValue, and
 * REPLACER rebuilds it from that value's three fields.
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

    /**
     * id and name must be non-null; desc may be null, in which case toString prints "null" for it.
     */
    SampleReportItemTypeImpl(String id, String name, String desc) {
        Null.check(id);
        Null.check(name);
        this.id = id;
        this.name = name;
        description = desc;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        // Tests against the interface, not this class, so an instance of another implementation
        // with an equal id counts as equal.
        if (!(obj instanceof SampleReportItemType))
            return false;
        final SampleReportItemType other = (SampleReportItemType) obj;
        return getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Adds the constant 589 (31 * 19) to the id's hash, so instances that are equal by id
        // always share a hash.
        return 31 * 19 + id.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SampleReportType");
        sb.append("[").append(id).append(", ").append(name).append(", ").append(description).append("]");
        return sb.toString();
    }

    public Object writeReplace() throws ObjectStreamException {
        final SampleReportTypeValue val = new SampleReportTypeValue();
        val.id = id;
        val.name = name;
        val.description = description;
        return val;
    }

    public void restoreState(Object replacement) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTypeValue>(SampleReportItemTypeImpl.class, SampleReportTypeValue.class) {

        public Replaceable getReplacementFor(SampleReportTypeValue replace) {
            // A value with a null id or name fails the constructor's checks.
            return new SampleReportItemTypeImpl(replace.id, replace.name, replace.description);
        }
    };
}
