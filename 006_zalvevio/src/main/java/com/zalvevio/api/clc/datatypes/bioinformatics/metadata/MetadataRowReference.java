package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowReferenceValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Class representing a reference to a metadata row.
 * Consists of a reference to the table containing the row and a row identifier.
 */
public final class MetadataRowReference implements Replaceable {

    /**
     * Separator between the table object ID and the row ID. For example, table "abc" with row 7
     * gives "abc?row=7".
     */
    private static final String ROW_QUERY = "?row=";

    /**
     * Parse a row reference from the output of {@link #asString()}.
     *
     * @param rowReferenceStr a string on the form <em>table object ID</em> + {@link #ROW_QUERY} + <em>row ID</em>
     * @throws IllegalArgumentException if unable to parse the reference
     */
    public static MetadataRowReference fromString(String rowReferenceStr) {
        // Splits at the last occurrence, so a table ID that itself contains the separator
        // survives. For example, "a?row=1?row=2" gives table "a?row=1" and row 2.
        int pos = rowReferenceStr.lastIndexOf(ROW_QUERY);
        if (pos < 0) {
            throw new IllegalArgumentException("Invalid row reference string: " + rowReferenceStr);
        }
        String tableObjectId = rowReferenceStr.substring(0, pos);
        String rowPart = rowReferenceStr.substring(pos + ROW_QUERY.length());
        try {
            // A leading sign is accepted, so negative row IDs parse. Text that is empty,
            // non-numeric or out of long range is rethrown as IllegalArgumentException with the
            // cause kept.
            long rowId = Long.parseLong(rowPart);
            return new MetadataRowReference(MetadataTableReference.fromObjectId(tableObjectId), rowId);
        } catch(NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid row query: " + rowPart, ex);
        }
    }

    /** Creates a new row reference with the given table reference and row ID. */
    public static MetadataRowReference newInstance(MetadataTableReference tableReference, long rowId) {
        return new MetadataRowReference(tableReference, rowId);
    }

    private final MetadataTableReference tableReference;
    private final long rowId;

    private MetadataRowReference(MetadataTableReference tableReference, long rowId) {
        // The table reference must not be null. The row ID is not range-checked.
        this.tableReference = Objects.requireNonNull(tableReference);
        this.rowId = rowId;
    }

    /**
     * Returns the metadata table reference for this row reference.
     *
     * @return the table reference
     */
    public MetadataTableReference tableReference() {
        return tableReference;
    }

    /**
     * Returns the row id for this row reference.
     *
     * @return the row id
     */
    public long rowId() {
        return rowId;
    }

    /**
     * Returns the string representation of this row reference.
     * This consists of the string representation of the table reference itself followed
     * by a query part containing the row ID, i.e. a string on the form <em>table object ID</em> + {@link #ROW_QUERY} + <em>row ID</em>
     *
     * The returned string is therefore suitable for URL representation.
     *
     * @return the string representation of this row reference
     */
    public String asString() {
        // fromString parses this output back to an equal reference.
        return tableReference.asString() + ROW_QUERY + rowId;
    }

    /** Returns a new {@link MetadataAssociation} from this row reference and the specified role. */
    public MetadataAssociation association(MetadataRole role) {
        return MetadataAssociation.newInstance(this, role);
    }

    // Java interface

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MetadataRowReference that)) {
            return false;
        }
        return tableReference.equals(that.tableReference) && rowId == that.rowId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableReference, rowId);
    }

    @Override
    public String toString() {
        return "MetadataRowReference[" + tableReference + ", " + rowId + "]";
    }

    // Persistence

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        var value = new MetadataRowReferenceValue();
        value.tableReference = tableReference;
        value.rowId = rowId;
        return value;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRowReferenceValue>(MetadataRowReference.class, MetadataRowReferenceValue.class) {
        @Override
        public Replaceable getReplacementFor(MetadataRowReferenceValue value) {
            // Fails with ClassCastException if the stored table reference is of another type.
            return new MetadataRowReference((MetadataTableReference) value.tableReference, value.rowId);
        }
    };
}
