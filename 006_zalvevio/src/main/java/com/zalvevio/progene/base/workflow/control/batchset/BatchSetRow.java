package com.zalvevio.progene.base.workflow.control.batchset;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A row in a {@link BatchSetTable}
 */
public class BatchSetRow {

    /**
     * The builder's own map, not a copy: a Builder must not be changed after finish.
     */
    private final Map<BatchSetColumn, BatchSetValue> columnToValue;

    private BatchSetRow(Map<BatchSetColumn, BatchSetValue> columnToValue) {
        this.columnToValue = columnToValue;
    }

    public BatchSetValue getCell(BatchSetColumn column) {
        // Null when the row has no cell for the column; cells are never stored as null values.
        return columnToValue.get(column);
    }

    Collection<BatchSetColumn> getColumns() {
        return columnToValue.keySet();
    }

    public static Builder begin() {
        return new Builder();
    }

    @Override
    public int hashCode() {
        // Identity equality: two rows with the same cells are still distinct.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return columnToValue.toString();
    }

    public static class Builder {

        private final Map<BatchSetColumn, BatchSetValue> columnToValue = new HashMap<>();

        /**
         * @param column The column that a corresponding call to
         * {@link BatchSetTable.Builder#column(BatchSetColumn)} will want
         * @param stringValue The value; note {@link BatchSetValue} and {@link #cell(BatchSetColumn, BatchSetValue)}
         * @return <code>this</code>
         */
        public Builder cell(BatchSetColumn column, String stringValue) {
            return cell(column, BatchSetValue.create(stringValue));
        }

        /**
         * @param column
         * @param cell
         * @return <code>this</code>
         */
        public Builder cell(BatchSetColumn column, BatchSetValue cell) {
            // A repeated column replaces the earlier value.
            columnToValue.put(column, cell);
            return this;
        }

        public BatchSetRow finish() {
            return new BatchSetRow(columnToValue);
        }

    }

}
