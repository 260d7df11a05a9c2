/*
 * Names one column inside a metadata table by pairing a table reference with a column id, both
 * required to be non-null. It converts to a string by appending a separator and the column id to
 * the table's string form, and parses such a string back by splitting at the last separator.
 * Serialization goes through writeReplace and a static REPLACER that rebuild the pair from a
 * MetadataColumnReferenceValue. Equality and hashing use both parts.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnReferenceValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Refers to a column in a specific metadata table.
 */
public final class MetadataColumnReference implements Replaceable {

    /** Creates a new reference. */
    public static MetadataColumnReference newInstance(MetadataTableReference
            tableReference, String columnId) {
        return new MetadataColumnReference(tableReference, columnId);
    }

    private static final String COL_QUERY = "?col=";

    /** Constructs an instance from the string returned by {@link #asString()}. */
    public static MetadataColumnReference fromString(String value) {
        // The last occurrence is used, so a table part that itself contains the separator still
        // splits correctly; for example "abc?col=x" gives index 3, table part "abc" and column id
        // "x".
        final int index = value.lastIndexOf(COL_QUERY);
        if (index < 0)
            throw new IllegalArgumentException("Invalid column reference string: "
                    + value);
        // A string ending in the separator yields an empty column id, which is accepted because
        // the constructor rejects only null.
        return MetadataColumnReference.newInstance(
            MetadataTableReference.fromObjectId(value.substring(0, index)),
            value.substring(index + COL_QUERY.length()));
    }

    private final MetadataTableReference tableReference;
    private final String columnId;

    private MetadataColumnReference(MetadataTableReference table, String columnId) {
        this.tableReference = Objects.requireNonNull(table);
        this.columnId = Objects.requireNonNull(columnId);
    }

    public MetadataTableReference tableReference() {
        return tableReference;
    }

    public String columnId() {
        return columnId;
    }

    /**
     * Creates a string representation that may be passed to
     * {@link #fromString(String)}. The string is on the form
     * <tt>&lt;tableref&gt;?col=&lt;columnid&gt;</tt>.
     */
    public String asString() {
        // Because fromString splits at the last separator, only a column id that does not contain
        // "?col=" comes back unchanged.
        return tableReference.asString() + COL_QUERY + columnId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof MetadataColumnReference))
            return false;
        final MetadataColumnReference that = (MetadataColumnReference)obj;
        if (!this.tableReference.equals(that.tableReference))
            return false;
        if (!this.columnId.equals(that.columnId))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableReference, columnId);
    }

    @Override
    public String toString() {
        return "MetadataColumnReference[" + tableReference + ", " + columnId + "]";
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // We use a replacer, so this method is never called. Nevertheless, this
        // definition satisfies the requirements of the interface.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataColumnReferenceValue value = new MetadataColumnReferenceValue();
        value.tableReference = tableReference;
        value.columnId = columnId;
        return value;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataColumnReferenceValue>(MetadataColumnReference.class, MetadataColumnReferenceValue.class) {

        @Override
        public Replaceable getReplacementFor(MetadataColumnReferenceValue value) {
            // Uses the private constructor, so a null field in the stored value throws
            // NullPointerException when it is read.
            return new MetadataColumnReference(
                (MetadataTableReference)value.tableReference,
                value.columnId);
        }
    };
}
