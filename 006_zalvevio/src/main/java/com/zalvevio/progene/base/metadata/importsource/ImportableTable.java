/*
 * Defines a read-only table model for metadata import, made of columns and rows. Callers fetch the
 * columns, then ask each row for a parsed value, a display string or an error message for a given
 * column. Column identity is exposed through a separate equality key object, so columns can be
 * compared without relying on the column objects' own equality.
 */
package com.zalvevio.progene.base.metadata.importsource;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;

import java.util.List;

public interface ImportableTable {
    List<? extends ImportableTableColumn> getColumns() throws ImportableTableException;
    List<? extends ImportableTableRow> getRows() throws ImportableTableException;

    String getName();

    boolean isSameAs(ImportableTable that);

    /**
     * Forces both loads so that parsing failures surface here as ImportableTableException rather
     * than on a later access. The returned lists are discarded.
     */
    default void triggerInit() throws ImportableTableException {
        getColumns();
        getRows();
    }

    /**
     * Two nulls count as the same, and a single null never matches. Otherwise lhs decides through
     * its own isSameAs, so the answer can depend on argument order.
     */
    static boolean areSame(ImportableTable lhs, ImportableTable rhs) {
        if (lhs == null || rhs == null) {
            return lhs == null && rhs == null;
        }
        return lhs.isSameAs(rhs);
    }

    interface ImportableTableColumn {
        String getName();
        default String getId() {
            return getName();
        }
        default String getDescription() {
            return null;
        }
        boolean isKeyColumn();
        MetadataColumnType<?> getColumnType();
        EqualityKey getEqualityKey();

        interface EqualityKey {
            @Override
            int hashCode();
            @Override
            boolean equals(Object obj);
        }
    }

    interface ImportableTableRow {
        Object getValue(ImportableTableColumn column);
        String getDisplayValue(ImportableTableColumn column);

        default String getErrorMessage(ImportableTableColumn column) {
            return null;
        }
    }
}
