/*
 * Exposes a stored metadata table object as an ImportableTable, reading its columns and rows
 * through the MetadataBridge singleton. Columns and rows are each built on first request and then
 * cached. Each row pairs the bridge's metadata row with a reference built from the table reference
 * and the row id. Rows cast the column they are given to the wrapper type declared here, so they
 * can only be queried with columns obtained from this adapter.
 */
package com.zalvevio.progene.base.metadata.importsource;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnConstraint;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTableReference;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

import java.util.ArrayList;
import java.util.List;

public class MetadataTableObjectAsImportableTable implements ImportableTable {
    private final MetadataTableObject tableObject;
    /**
     * Null until getColumns is first called. After that it holds the same wrapper instances on
     * every call.
     */
    private List<MetadataTableObjectImportableColumn> columns;
    /**
     * Null until getRows is first called. After that it is filled in the table model's row order.
     */
    private List<MetadataTableObjectImportableRow> rows;

    public MetadataTableObjectAsImportableTable(MetadataTableObject tableObject) {
        this.tableObject = tableObject;
    }

    public MetadataTableObject getTableObject() {
        return tableObject;
    }

    @Override
    public String getName() {
        return tableObject.getName();
    }

    @Override
    public List<MetadataTableObjectImportableColumn> getColumns() {
        // Each metadata column is wrapped once and the list is reused, so callers holding a column
        // from an earlier call still match the rows built later.
        if (columns == null) {
            List<MetadataColumn<?>> metadataColumns = MetadataBridge.instance().columnsOf(tableObject);
            List<MetadataTableObjectImportableColumn> result = new ArrayList<>(metadataColumns.size());
            for (MetadataColumn<?> metadataColumn : metadataColumns) {
                result.add(new MetadataTableObjectImportableColumn(metadataColumn));
            }
            columns = result;
        }

        return columns;
    }

    @Override
    public List<MetadataTableObjectImportableRow> getRows() {
        // The table reference and model are fetched once per build. Every row index is translated
        // by the model into a row id, and that id drives both the bridge row lookup and the row
        // reference.
        if (rows == null) {
            MetadataBridge bridge = MetadataBridge.instance();
            MetadataTableReference tableReference = bridge.tableReferenceFrom(tableObject);
            MetadataTableModel tm = bridge.asTableModel(tableObject);
            int rowCount = tm.getRowCount();
            List<MetadataTableObjectImportableRow> result = new ArrayList<>(rowCount);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                // The index is a position in the model; the id is what the bridge and the row
                // reference use.
                long rowId = tm.toRowId(rowIndex);
                MetadataRow metadataRow = bridge.row(tableObject, rowId);
                MetadataRowReference rowReference = MetadataRowReference.newInstance(tableReference, rowId);
                result.add(new MetadataTableObjectImportableRow(metadataRow, rowReference));
            }
            rows = result;
        }

        return rows;
    }

    /**
     * Matches only another adapter over an equal table object. Any other implementation, including
     * NullImportableTable, never matches.
     */
    @Override
    public boolean isSameAs(ImportableTable that) {
        if (that instanceof MetadataTableObjectAsImportableTable importable) {
            return tableObject.equals(importable.getTableObject());
        }

        return false;
    }

    public static class MetadataTableObjectImportableColumn implements ImportableTableColumn {
        private final MetadataColumn<?> metadataColumn;
        /**
         * Created once per wrapper. Since it delegates to the wrapped metadata column, two
         * wrappers around equal columns produce equal keys even though the wrappers themselves are
         * different objects.
         */
        private final EqualityKey equalityKey = new MetadataColumnEqualityKey();

        public MetadataTableObjectImportableColumn(MetadataColumn<?> metadataColumn) {
            this.metadataColumn = metadataColumn;
        }

        @Override
        public String getName() {
            return metadataColumn.name();
        }

        @Override
        public String getId() {
            return metadataColumn.id();
        }

        @Override
        public String getDescription() {
            return metadataColumn.description();
        }

        @Override
        public MetadataColumnType<?> getColumnType() {
            return metadataColumn.type();
        }

        @Override
        public boolean isKeyColumn() {
            // Only the KEY constraint counts; every other constraint value makes the column
            // non-key.
            return metadataColumn.constraint() == MetadataColumnConstraint.KEY;
        }

        @Override
        public EqualityKey getEqualityKey() {
            return equalityKey;
        }

        public MetadataColumn<?> getMetadataColumn() {
            return metadataColumn;
        }

        /**
         * Inner class so it can read the enclosing wrapper's metadata column. Hash and equality
         * both defer to that column.
         */
        private class MetadataColumnEqualityKey implements EqualityKey {
            private MetadataColumn<?> getMetadataColumn() {
                return metadataColumn;
            }

            @Override
            public int hashCode() {
                return metadataColumn.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                // Keys of any other kind, such as tabular-file column keys, are never equal to
                // this one.
                if (obj instanceof MetadataColumnEqualityKey that) {
                    return metadataColumn.equals(that.getMetadataColumn());
                }
                return false;
            }
        }
    }

    public static class MetadataTableObjectImportableRow implements ImportableTableRow {
        private final MetadataRow metadataRow;
        private final MetadataRowReference rowReference;

        public MetadataTableObjectImportableRow(MetadataRow metadataRow, MetadataRowReference rowReference) {
            this.metadataRow = metadataRow;
            this.rowReference = rowReference;
        }

        @Override
        public Object getValue(ImportableTableColumn column) {
            // The cast throws ClassCastException for a column that is not a
            // MetadataTableObjectImportableColumn.
            MetadataColumn<?> metadataColumn = ((MetadataTableObjectImportableColumn) column).getMetadataColumn();
            return metadataRow.valueAt(metadataColumn);
        }

        @Override
        public String getDisplayValue(ImportableTableColumn column) {
            // Uses the row's string form of the cell. That string is what
            // ImportableTableAsKeySource collects as a key.
            MetadataColumn<?> metadataColumn = ((MetadataTableObjectImportableColumn) column).getMetadataColumn();
            return metadataRow.stringAt(metadataColumn);
        }

        /**
         * Lets callers tie an imported row back to its row in the source table.
         */
        public MetadataRowReference getRowReference() {
            return rowReference;
        }
    }
}
