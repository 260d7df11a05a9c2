/*
 * Holds an ordered list of columns and a list of rows, assembled through a Builder that validates
 * each row as it is added. A row is checked only against the columns added so far, so columns must
 * be added before any row that uses them. finish hands the builder's own lists to the table
 * without copying them, so the table shares them with the builder.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BatchSetTable {

    private final List<BatchSetColumn> columns;

    private final List<BatchSetRow> rows;

    private BatchSetTable(List<BatchSetColumn> columns, List<BatchSetRow> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<BatchSetColumn> getColumns() {
        return columns;
    }

    public List<BatchSetRow> getRows() {
        return rows;
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {

        private final List<BatchSetColumn> columns = new ArrayList<>();

        private final List<BatchSetRow> rows = new ArrayList<>();

        /**
         * @param column Added to the columns of the built table
         * @return <code>this</code>
         */
        public Builder column(BatchSetColumn column) {
            // Duplicates are not rejected; adding the same column twice lists it twice.
            columns.add(column);
            return this;
        }

        /**
         * @param columns
         * @return <code>this</code>
         */
        public Builder columns(List<BatchSetColumn> columns) {
            for (BatchSetColumn column : columns) {
                column(column);
            }
            return this;
        }

        /**
         * @param row The row to add; all of its columns must already be columns of the table
         * @return <code>this</code>
         */
        public Builder row(BatchSetRow row) {
            Collection<BatchSetColumn> columnsInRow = row.getColumns();
            // The row's columns are copied into an ordered set and every table column is removed
            // from it, leaving only the unknown ones. For example, row columns {A, C} against
            // table columns [A, B] leave {C}, and the row is rejected. Table columns that the row
            // lacks are allowed.
            Set<BatchSetColumn> missing = new LinkedHashSet<>(columnsInRow);
            missing.removeAll(columns);
            if (missing.size() > 0) {
                throw new BatchSetException("Row has columns not in the table as a whole: " + columnsInRow + " vs " + columns + "; unknown are " + missing);
            }
            rows.add(row);
            return this;
        }

        public BatchSetTable finish() {
            return new BatchSetTable(columns, rows);
        }

    }

}
