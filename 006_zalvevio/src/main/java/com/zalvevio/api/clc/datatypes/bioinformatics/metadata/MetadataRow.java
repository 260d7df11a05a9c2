package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue;
import com.zalvevio.data.bioinformatics.metadata.MetadataRowValue2;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An immutable row of data for a metadata table - consisting of a mapping from column IDs to values of the
 * corresponding columns.
 * 
 * Values are accessed along columns, and an access will therefore be type-safe for those rows that contain
 * a value for the given column.
 */
public final class MetadataRow implements Replaceable {

    /**
     * Shared instance that Builder.done and the version-0 replacer hand back whenever there are no
     * values (and, in done, no external references).
     */
    private static final MetadataRow EMPTY = new MetadataRow(new LinkedHashMap<>());

    /**
     * Returns an empty metadata row.
     *
     * The singleton empty row can safely be used wherever an empty metadata row is needed.
     */
    public static MetadataRow empty() {
        return EMPTY;
    }

    /**
     * Creates a builder for a metadata row - the columns do not need to be known up front.
     */
    public static Builder build() {
        return new Builder();
    }

    /**
     * Keys are column IDs in insertion order, which asMap and toString expose. A key mapped to
     * null means the column is defined but holds null. The map is not wrapped, so the row stays
     * immutable only because no method here writes to it after construction.
     */
    private final Map<String, Object> values;

    /**
     * Wrapped unmodifiable in the constructor; getExternalReferences returns this view directly.
     */
    private final List<MetadataExternalReference> externalReferences;

    /**
     * Rows made this way carry no external references.
     */
    private MetadataRow(Map<String, Object> values) {
        this(values, Collections.emptyList());
    }

    /**
     * The values map is stored as given, not copied, so callers must not keep writing to it.
     */
    private MetadataRow(Map<String, Object> values, List<MetadataExternalReference> externalReferences) {
        this.values = values;
        this.externalReferences = Collections.unmodifiableList(externalReferences);
    }

    // Methods for accessing column values

    /**
     * Checks whether the row contains a defined value for the given column.
     * Note that a defined value can still be {@code null}.
     * 
     * @param column the column to check
     * @return true if a value is defined
     * 
     * @see #definedAt(Collection)
     */
    public boolean definedAt(MetadataColumn<?> column) {
        // containsKey rather than a null check, so a column mapped to null still counts as
        // defined.
        return values.containsKey(column.id());
    }

    /**
     * Returns the value at a given column of the row {@code row}.
     * The returned value does not distinguish {@code null} from an undefined value.
     * 
     * @param <T> the column data type
     * @param column the column to check at
     * @return the value {@code null} if there is no value for this column, or it is explicitly null
     */
    public <T> T valueAt(MetadataColumn<T> column) {
        var id = column.id();
        var o = values.get(id);

        // A missing key gives null. A stored value of another type throws ClassCastException here.
        return column.type().asClass().cast(o);
    }

    /**
     * Returns the string value at a given column of the row {@code row}.
     * 
     * @param column the column to get the value of
     *
     * @return the string value
     */
    public String stringAt(MetadataColumn<?> column) {
        // Undefined and explicitly null both reach asString as null.
        return column.type().asString(valueAt(column));
    }

    /**
     * Returns a map containing the defined row values indexed by column ID.
     * The returned map is mutable and changes to the map will not change the metadata row.
     *
     * @return a new, mutable map with the (column ID, column value) pairs contained in the row
     */
    public Map<String, Object> asMap() {
        return new LinkedHashMap<>(values);
    }

    // Methods for editing

    /**
     * Returns a builder for building a new row based on this one.
     * Edits to the builder will not affect this row.
     */
    public Builder rebuild() {
        // Both collections are copied so that edits to the builder cannot reach this row.
        return new Builder(new LinkedHashMap<>(values), new ArrayList<>(externalReferences));
    }

    /**
     * Remove defined values at the given columns.
     *
     * @return a new metadata row in which values for the columns in the iterable are no longer defined
     * @see #definedAt(MetadataColumn)
     */
    public MetadataRow undefinedAt(Collection<MetadataColumn<?>> columns) {
        var builder = rebuild();
        for (var column : columns) {
            builder.remove(column);
        }
        var result = builder.done();
        // If no values were removed, return this row
        if (result.values.size() == values.size()) {
            return this;
        } else {
            return result;
        }
    }

    /**
     * Adds {@code null} values for all columns in {@code columns} that are not already defined.
     *
     * @return a new metadata with all the columns in {@code columns} containing defined values
     */
    public MetadataRow definedAt(Collection<MetadataColumn<?>> columns) {
        var builder = rebuild();

        for (var column : columns) {
            // Checked against this row, so columns that are already defined keep their values
            // rather than being reset to null.
            if (!definedAt(column)) {
                builder.put(column, null);
            }
        }
        var result = builder.done();
        // Only additions happen, so equal sizes mean every column was already defined.
        if (result.values.size() == values.size()) {
            return this;
        } else {
            return result;
        }
    }

    /**
     * Joins two rows in such a way that they must exactly contain disjoint sets of values
     * If the rows do not have disjoint values, an exception is thrown.
     *
     * This is a way to safely concatenate rows in cases where we do not expect any column to be overwritten.
     *
     * @param other another row that must be disjoint from {@code this}
     * @return a new row that is the disjoint union
     */
    public MetadataRow disjointUnion(MetadataRow other) {
        Objects.requireNonNull(other);
        // As an optimization, we check for the common case where one of the rows is empty
        if (this.values.isEmpty()) {
            return other;
        } else if (other.values.isEmpty()) {
            return this;
        } else {
            var newValues = new LinkedHashMap<>(this.values);
            newValues.putAll(other.values);
            // Check disjointness of rows. Relies on no row containing two mappings for the same column.
            if (newValues.size() != this.values.size() + other.values.size()) {
                throw new IllegalArgumentException("Rows are not disjoint");
            } else {
                return new MetadataRow(newValues);
            }
        }
    }

    /**
     * Overwrite values in this metadata row with the values from another row if they are defined there,
     * i.e. for each column in the given collection of columns, if the other row defines a value at the column,
     * we create a new metadata row with this value, otherwise we keep this metadata row's value (if there is any).
     *
     * @param columns the columns of the metadata row with values to be overwritten
     * @param newValues the row providing the values for overwriting
     * @return a new row with updated values - or the original when no values were replaced
     */
    public MetadataRow overwritten(Collection<MetadataColumn<?>> columns, MetadataRow newValues) {
        Objects.requireNonNull(columns);
        Objects.requireNonNull(newValues);

        boolean changed = false;
        var builder = rebuild();

        for (var column : columns) {
            if (newValues.definedAt(column)) {
                // put re-checks and coerces the value, so an incompatible column type throws
                // IllegalArgumentException.
                builder.put(column, newValues.valueAt(column));
                // This is set even when the new value equals the current one, so a new row is
                // returned in that case.
                changed = true;
            }
        }

        // References are replaced as a whole whenever they differ, independent of the columns. An
        // empty list in newValues clears them.
        if (!getExternalReferences().equals(newValues.getExternalReferences())) {
            builder.setExternalReferences(newValues.getExternalReferences());
            changed = true;
        }

        if (changed) {
            return builder.done();
        } else {
            return this;
        }
    }

    /** Return all external references for this row */
    public List<MetadataExternalReference> getExternalReferences() {
        return externalReferences;
    }

    /**
     * A builder for a metadata row.
     */
    public static final class Builder {

        private final Map<String, Object> values;

        private final List<MetadataExternalReference> externalReferences;

        Builder() {
            this(new LinkedHashMap<>(), new ArrayList<>());
        }

        /**
         * Takes the given collections and mutates them; rebuild passes copies.
         */
        Builder(Map<String, Object> values, List<MetadataExternalReference> externalReferences) {
            this.values = values;
            this.externalReferences = externalReferences;
        }

        /** Adds a column value to the row builder. */
        public Builder put(MetadataColumn<?> column, Object value) {
            // The message includes the value's toString.
            if (!column.type().accepts(value)) {
                throw new IllegalArgumentException("Type mismatch. Column '" + column.name() + "' does not accept value '" + value + "'");
            }
            // The coerced form is what gets stored, so valueAt may return a different object than
            // the one passed in.
            var coerced = column.type().coerce(value);
            // Keyed by ID, so a second put for the same column overwrites the first.
            values.put(column.id(), coerced);
            return this;
        }

        /** Adds an external reference to the row builder. */
        public Builder addExternalReference(MetadataExternalReference externalRef) {
            externalReferences.add(externalRef);
            return this;
        }

        /** Sets the external references for the new row. */
        public Builder setExternalReferences(List<MetadataExternalReference> newExternalReferences) {
            // Replaces the list rather than appending to it.
            externalReferences.clear();
            externalReferences.addAll(newExternalReferences);
            return this;
        }

        /** Removes a value from {@code column}. */
        public Builder remove(MetadataColumn<?> column) {
            values.remove(column.id());
            return this;
        }

        /**
         * Builds the {@link MetadataRow} for this builder instance. After the building is done, the builder's values are emptied.
         * 
         * @return the built row
         */
        public MetadataRow done() {
            if (values.isEmpty() && externalReferences.isEmpty()) {
                return EMPTY;
            }
            // Copied so that later builder edits do not reach the built row.
            var result = new MetadataRow(new LinkedHashMap<>(values), new ArrayList<>(externalReferences));
            // Only the values are cleared. External references stay in the builder and go into the
            // next row built from it.
            values.clear();
            return result;
        }

    }

    // Java interface

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MetadataRow that)) {
            return false;
        }
        // Map equality ignores entry order; list equality does not.
        return this.values.equals(that.values) && Objects.equals(this.externalReferences, that.externalReferences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.values, this.externalReferences);
    }

    @Override
    public String toString() {
        // Shows values only; external references are omitted.
        return "MetadataRow" + values;
    }

    // Persistence methods

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataRowValue value;
        // Rows without references are written in the version-0 form. Only rows with references use
        // MetadataRowValue2.
        if (Null.isEmpty(externalReferences)) {
            value = new MetadataRowValue();
        } else {
            var value2 = new MetadataRowValue2();
            value2.externalReferences = externalReferences.stream().map(MetadataExternalReference::toValueObject).toArray(MetadataRowValue2.MetadataTableExternalReferenceValue[]::new);
            value = value2;
        }
        // The row's own map is handed over, not copied.
        value.values = this.values;
        return value;
    }

    /*
     * Replacer for persistence: version 0.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataRowValue>(MetadataRow.class, MetadataRowValue.class) {
        @Override
        public Replaceable getReplacementFor(MetadataRowValue value) {
            // Version-0 data holds no external references, so rows read here never have any. An
            // empty map maps back to the shared EMPTY.
            if (value.values.isEmpty()) {
                return MetadataRow.EMPTY;
            } else {
                return new MetadataRow(value.values);
            }
        }
    };

    /*
     * Replacer for persistence: version 1, which also carries external references.
     */
    static final Replacer<?> REPLACER2 = new AbstractReplacer<MetadataRowValue2>(MetadataRow.class, MetadataRowValue2.class) {

        @Override
        public Replaceable getReplacementFor(MetadataRowValue2 value) {
            // Unlike version 0, this path never returns EMPTY, even for an empty row.
            List<MetadataExternalReference> externalReferences = Arrays.stream(value.externalReferences)
                    .map(MetadataExternalReference::new)
                    .collect(Collectors.toList());
            return new MetadataRow(value.values, externalReferences);
        }

        @Override
        public int getTypeVersion() {
            // REPLACER does not override this.
            return 1;
        }
    };

}
