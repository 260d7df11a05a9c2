/*
 * Describes an immutable, typed column of a metadata table, made of an id, a display name, an
 * optional description, a value type and a constraint. Instances come only from the static
 * factories, which differ in whether the constraint defaults to NONE, and the shared surrogate-id
 * column is built once. A column can produce a reference to itself in a given table. Serialization
 * goes through writeReplace, which stores the constraint by its enum name, and the static
 * REPLACER, which rebuilds a column from such a value by looking that name up again.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataColumnValue;

import java.io.ObjectStreamException;
import java.util.Objects;

public final class MetadataColumn<T> implements Replaceable {

    /**
     * Built with the KEY constraint and no description, and every call to surrogateId returns this
     * same instance.
     */
    private static final MetadataColumn<Long> ID = newConstrainedInstance(
            "_id", "_id", null,
            MetadataColumnType.SURROGATE_ID,
            MetadataColumnConstraint.KEY);

    /** Gets the surrogate id column, which always has the id <tt>_id</tt>. */
    public static MetadataColumn<Long> surrogateId() {
        return ID;
    }

    /** Creates a new unconstrained metadata column */
    public static <T> MetadataColumn<T> newInstance(String id, String name,
            String description, MetadataColumnType<T> columnType) {
        return new MetadataColumn<T>(
            id, name, description,
            columnType,
            MetadataColumnConstraint.NONE);
    }

    /** Creates a new constrained metadata column */
    public static <T> MetadataColumn<T> newConstrainedInstance(String id, String name,
            String description, MetadataColumnType<T> columnType,
            MetadataColumnConstraint constraint) {
        return new MetadataColumn<T>(
            id, name, description,
            columnType,
            constraint);
    }

    private final String id;
    private final String name;
    private final String description;
    private final MetadataColumnType<T> type;
    private final MetadataColumnConstraint constraint;

    private MetadataColumn(String id, String name, String description,
            MetadataColumnType<T> type,
            MetadataColumnConstraint constraint) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        this.description = description; // may be null
        this.type = Objects.requireNonNull(type);
        this.constraint = Objects.requireNonNull(constraint);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    public MetadataColumnType<T> type() {
        return type;
    }

    public MetadataColumnConstraint constraint() {
        return constraint;
    }

    /** Gets a column reference in the provided table. */
    public MetadataColumnReference reference(MetadataTableReference table) {
        // Only the column id goes into the reference, so two columns with equal ids but different
        // names or types yield equal references.
        return MetadataColumnReference.newInstance(table, id);
    }

    /** Returns true if the columns have the same id, name, description, type and constraint. */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof MetadataColumn))
            return false;

        final MetadataColumn<?> that = (MetadataColumn<?>)obj;
        if (!this.id.equals(that.id))
            return false;
        if (!this.name.equals(that.name))
            return false;
        if (!Objects.equals(this.description, that.description))
            return false;
        if (!this.type.equals(that.type))
            return false;
        // Comparing by identity is enough here because the constraint values are enum constants,
        // as name and valueOf in serialization show.
        if (this.constraint != that.constraint)
            return false;

        return true;
    }

    /** Hashes only the id of the column, so that two columns with the same id have the same hash code. */
    @Override
    public int hashCode() {
        // This stays consistent with equals because equal columns always share an id; columns with
        // the same id but different names share a bucket yet remain unequal.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "MetadataColumn[" + id + ", " + name + ", " + description
                + ", " + type + ", " + constraint + "]";
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // We use a replacer, so this method is never called. Nevertheless, this
        // definition satisfies the requirements of the interface.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataColumnValue value = new MetadataColumnValue();
        value.id = id;
        value.name = name;
        value.description = description;
        value.type = type;
        // The constraint is stored as its constant name, and REPLACER resolves it with valueOf, so
        // renaming a constant stops stored values under the old name from being read.
        value.constraint = constraint.name();
        return value;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataColumnValue>(MetadataColumn.class, MetadataColumnValue.class) {

        @Override
        public Replaceable getReplacementFor(MetadataColumnValue value) {
            // Goes through the private constructor, so the same null checks apply, and the casts
            // and valueOf throw on wrong types or unknown constraint names.
            return new MetadataColumn<>(
                (String)value.id,
                value.name,
                value.description,
                (MetadataColumnType)value.type,
                MetadataColumnConstraint.valueOf(value.constraint));
        }
    };
}
