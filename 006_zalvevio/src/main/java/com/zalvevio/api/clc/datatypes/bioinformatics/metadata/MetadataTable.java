package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents an immutable metadata table. A table consists of a name, a list of columns and a list of rows.
 */
public final class MetadataTable {

    /** Creates a builder for a new metadata table with the given name and columns. */
    public static Builder build(String name, List<? extends MetadataColumn<?>> columns) {
        return new Builder(name, columns);
    }

    private final String name;
    private final List<MetadataColumn<?>> columns;
    /**
     * Built from the columns by ID. If two columns share an ID, the later one is what
     * column(String) returns.
     */
    private final Map<String, MetadataColumn<?>> columnMap;
    private final List<MetadataRow> rows;

    private MetadataTable(String name, List<MetadataColumn<?>> columns, List<MetadataRow> rows) {
        this.name = Objects.requireNonNull(name);
        // The list is stored as given; Builder passes its own copy.
        this.columns = Objects.requireNonNull(columns);

        this.columnMap = new HashMap<>();
        for (var column : columns) {
            this.columnMap.put(column.id(), column);
        }
        this.rows = Objects.requireNonNull(rows);
    }

    /** Returns the table name for this table. */
    public String name() {
        return name;
    }

    /** Returns an unmodifiable list of the individual table rows. */
    public List<MetadataRow> rows() {
        // A view over the list, not a copy.
        return Collections.unmodifiableList(rows);
    }

    /** Returns the number of rows in this table. */
    public int rowCount() {
        return rows.size();
    }

    /** Returns an unmodifiable list of the column definitions for this table. */
    public List<MetadataColumn<?>> columns() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * Fetches the key column of the table, or null if no column has the KEY constraint.
     *
     * @return the key column or null
     */
    public MetadataColumn<?> keyColumn() {
        // When several columns have the KEY constraint, the first in column order wins.
        for (var column : columns) {
            if (column.constraint() == MetadataColumnConstraint.KEY) {
                return column;
            }
        }
        return null;
    }

    /**
     * Fetches the column with the given ID.
     *
     * @return the column with the id {@code columnId} in this table, or null if there is none
     *
     * @throws NullPointerException if {@code columnId} is {@code null}
     */
    public <T> MetadataColumn<T> column(String columnId) {
        Objects.requireNonNull(columnId);

        // Unchecked cast: T is whatever the caller asks for, so a wrong T only shows up later as
        // ClassCastException where the value is used.
        return (MetadataColumn<T>) columnMap.get(columnId);
    }

    /**
     * The builder for constructing a {@link MetadataTable}.
     * The table must be built incrementally by adding rows.
     *
     * The builder can only be used once.
     */
    public static final class Builder {

        private final String name;
        private final List<MetadataColumn<?>> columns;
        private final List<MetadataRow> rows;
        /**
         * A single row builder is reused for every added row. This works because
         * MetadataRow.Builder.done empties its values after each build.
         */
        private final MetadataRow.Builder rowBuilder;
        private boolean done;

        Builder(String name, List<? extends MetadataColumn<?>> columns) {
            this.name = Objects.requireNonNull(name);
            // Copied, so later changes to the caller's list do not affect the table.
            this.columns = new ArrayList<>(columns);
            this.rows = new ArrayList<>();
            this.rowBuilder = MetadataRow.build();
        }

        /**
         * Adds a row to the internal list of rows.
         *
         * While the parameter row might contain additional columns beyond those in the table's column list,
         * these columns will not be present in the row added to the internal list, and the internal list is
         * guaranteed to only contain columns present in the table's columns list.
         *
         * This method will throw an exception if called on an already-built table.
         */
        public Builder add(MetadataRow row) {
            checkDone();
            Objects.requireNonNull(row);
            // Create an internal row having only the defined columns of the table
            for (var column : columns) {
                if (row.definedAt(column)) {
                    rowBuilder.put(column, row.valueAt(column));
                }
            }
            // A row holding none of the table's columns becomes MetadataRow.empty().
            rows.add(rowBuilder.done());
            return this;
        }

        /**
         * Builds the final metadata table. This method can only be invoked once.
         *
         * @return the built metadata table
         *
         * @throws IllegalStateException if attempting to build a table from a builder more than once
         */
        public MetadataTable done() {
            checkDone();
            // The built table shares the rows list with this builder, so a later add would change
            // it. That is why the builder is one-shot.
            done = true;
            return new MetadataTable(name, columns, rows);
        }

        private void checkDone() {
            if (done) {
                throw new IllegalStateException("Building is already complete");
            }
        }

    }

    // Java interface

    @Override
    public String toString() {
        return "MetadataTable["+name+", "+columns+", "+rows.size()+"]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MetadataTable that)) {
            return false;
        }
        // Row and column order both matter.
        return this.name.equals(that.name) && this.columns.equals(that.columns) && this.rows.equals(that.rows);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns, rows);
    }

}
