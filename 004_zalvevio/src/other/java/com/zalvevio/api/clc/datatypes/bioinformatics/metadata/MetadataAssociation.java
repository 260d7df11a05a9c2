/*
 * Pairs a metadata row reference with a role as an immutable value whose parts are never null, and
 * reads the table and row id through the row reference. Equality and hashing use both parts, so
 * associations can act as map values and set members. For serialization, writeReplace copies both
 * parts into a MetadataAssociationValue, and the static REPLACER builds a new association from
 * such a value, which is why restoreState is not used.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataAssociationValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Connects a row reference with a metadata role.
 */
public final class MetadataAssociation implements Replaceable {

    /** Creates a new instance. */
    public static MetadataAssociation newInstance(MetadataRowReference rowReference,
            MetadataRole role) {
        return new MetadataAssociation(rowReference, role);
    }

    private final MetadataRowReference rowReference;
    private final MetadataRole role;

    private MetadataAssociation(MetadataRowReference rowReference,
            MetadataRole role) {
        // Both parts are checked here, so every instance, including ones rebuilt by REPLACER,
        // holds non-null values; a null argument throws NullPointerException.
        this.rowReference = Objects.requireNonNull(rowReference);
        this.role = Objects.requireNonNull(role);
    }

    public MetadataTableReference tableReference() {
        return rowReference.tableReference();
    }

    public MetadataRowReference rowReference() {
        return rowReference;
    }

    /** Gets a new association with a new role for the same table and row. */
    public MetadataAssociation withRole(MetadataRole role) {
        // Leaves this instance unchanged and returns a new one, and a null role throws
        // NullPointerException.
        return MetadataAssociation.newInstance(rowReference, role);
    }

    public long rowId() {
        return rowReference.rowId();
    }

    public MetadataRole role() {
        return role;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof MetadataAssociation))
            return false;

        final MetadataAssociation that = (MetadataAssociation)obj;
        if (!this.rowReference.equals(that.rowReference))
            return false;
        if (!this.role.equals(that.role))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rowReference, role);
    }

    @Override
    public String toString() {
        return "MetadataAssociation[" + rowReference + ", " + role + "]";
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // We use a replacer, so this method is never called. Nevertheless, this
        // definition satisfies the requirements of the interface.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataAssociationValue value = new MetadataAssociationValue();
        value.rowReference = rowReference;
        value.role = role;
        return value;
    }

    /**
     * Maps the value type back to this class; the casts throw ClassCastException if the stored
     * fields hold other types.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataAssociationValue>(MetadataAssociation.class, MetadataAssociationValue.class) {

        @Override
        public Replaceable getReplacementFor(MetadataAssociationValue value) {
            return new MetadataAssociation(
                (MetadataRowReference)value.rowReference,
                (MetadataRole)value.role);
        }
    };
}
