/*
 * Wraps one structured report table so callers can look up cells by row and column identifier or
 * read whole columns as typed lists. Lookups resolve a row and a column through
 * ReportQueryingCommons.tryFind. toCellQuerying then turns the column's position in the table's
 * column list into an index into the row's cells and wraps that cell. The strict forCell throws
 * when a row or column is missing, while tryForCell and forColumn fall back to a null cell object
 * or an empty list. NULL_INSTANCE represents an absent table.
 */
package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Internal adaptor class from table model into convenient searching
 *
 */
public class ReportTableQuerying {

    /**
     * Shared object for a missing table; its tryForCell returns the null cell object before
     * touching any table, and its forCell throws.
     */
    public static final ReportTableQuerying NULL_INSTANCE = new NullReportTableQuerying();

    /**
     * The wrapped element; the null instance keeps null here.
     */
    private final ReportStructuredTableElement table;


    /**
     * Package-private, so instances are created from within this package.
     */
    ReportTableQuerying(ReportStructuredTableElement table) {
        this.table = table;
    }

    // --- Table ---


    public ReportTableCellQuerying forCell(ReportTableRowIdentifier identifier, ReportTableColumnIdentifier columnId) throws ReportQueryingException {
        // Missing rows or columns are errors here, unlike in tryForCell; the row is checked before
        // the column is looked up.
        ReportTableRow row = tryFindRow(identifier);
        try {
            if (row == null) {
                throw new ReportQueryingException("No such row " + identifier);
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }
        ReportTableColumn column = tryFindColumn(columnId);
        try {
            if (column == null) {
                throw new ReportQueryingException("No such column " + columnId);
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }

        return toCellQuerying(row, column);
    }


    public ReportTableCellQuerying tryForCell(ReportTableRowIdentifier identifier, ReportTableColumnIdentifier columnId) {
        try {
            // Checked first because the null instance wraps no table, so the row lookup below
            // would have nothing to search.
            if (equals(NULL_INSTANCE)) {
                return ReportTableCellQuerying.NULL_INSTANCE;
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }
        ReportTableRow row = tryFindRow(identifier);
        try {
            if (row == null) {
                return ReportTableCellQuerying.NULL_INSTANCE;
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }
        ReportTableColumn column = tryFindColumn(columnId);
        try {
            if (column == null) {
                return ReportTableCellQuerying.NULL_INSTANCE;
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }

        return toCellQuerying(row, column);
    }


    public List<ReportTableCellQuerying> forColumn(ReportTableColumnIdentifier columnId) throws ReportQueryingException {
        // A column that does not exist gives an empty list rather than an error; otherwise there
        // is one cell object per row, in row order.
        ReportTableColumn column = tryFindColumn(columnId);
        try {
            if (column == null) {
                return List.of();
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }

        return toColumnQuerying(column);
    }


    // Table data methods


    public List<Double> getDecimalColumn(ReportTableColumnIdentifier columnId) {
        return getColumn(columnId, ReportTableCellQuerying::getDecimal);
    }


    public List<Long> getLongColumn(ReportTableColumnIdentifier columnId) {
        return getColumn(columnId, ReportTableCellQuerying::getLong);
    }


    public List<String> getStringColumn(ReportTableColumnIdentifier columnId) {
        return getColumn(columnId, ReportTableCellQuerying::getString);
    }


    /**
     * Applies the transformer to every cell of the column in row order, so the result has one
     * entry per table row, or none when the column is unknown; for example getLongColumn maps each
     * cell through getLong.
     */
    public <T> List<T> getColumn(ReportTableColumnIdentifier columnId, Function<ReportTableCellQuerying, T> transformer) {
        List<T> objects = new ArrayList<T>();
        for (ReportTableCellQuerying querying : forColumn(columnId)) {
            T transform = transformer.apply(querying);
            objects.add(transform);
        }
        return objects;
    }


    public List<ReportTableRow> getRows() {
        // Read-only view over the table's own row list.
        return Collections.unmodifiableList(this.table.getTable().getRows());
    }


    public int getRowCount() {
        return this.table.getTable().getRowCount();
    }


    public List<ReportTableColumnIdentifier> getColumnIdentifiers() {
        return this.table.getTable().getColumns().stream().map(ReportTableColumn::getIdentifier).collect(Collectors.toUnmodifiableList());
    }


    public List<ReportTableRowIdentifier> getRowIdentifiers() {
        return this.table.getTable().getRows().stream().map(ReportTableRow::getIdentifier).collect(Collectors.toUnmodifiableList());
    }


    public ReportElementIdentifier getIdentifier() {
        return this.table.getIdentifier();
    }


    public ReportTable getTable() {
        return this.table.getTable();
    }


    // Misc


    private ReportTableCellQuerying toCellQuerying(ReportTableRow row, ReportTableColumn column) {
        // The column was found in this same list, so its index is its position in each row; with
        // columns A, B, C, column C gives index 2.
        int columnIndex = getColumns().indexOf(column);

        List<ReportTableCell> cells = row.getCells();
        try {
            // A row shorter than the column list, such as two cells when index 2 is needed, is
            // reported as an uneven table instead of an index error.
            if (columnIndex >= cells.size()) {
                throw new ReportQueryingException("Uneven table: row does not have column " + columnIndex);
            }
        } catch (ReportQueryingException e) {
            throw passThrough(e);
        }
        ReportTableCell cell = cells.get(columnIndex);

        return new ReportTableCellQuerying(cell);
    }


    private List<ReportTableCellQuerying> toColumnQuerying(ReportTableColumn column) {
        // Each row is converted separately, so one short row makes reading the whole column throw.
        List<ReportTableCellQuerying> toReturn = getRows().stream().map(r -> toCellQuerying(r, column)).collect(Collectors.toList());
        return toReturn;
    }


    private ReportTableRow tryFindRow(ReportTableRowIdentifier identifier) {
        return ReportQueryingCommons.tryFind(getRows(), identifier);
    }


    private ReportTableColumn tryFindColumn(ReportTableColumnIdentifier identifier) {
        return ReportQueryingCommons.tryFind(getColumns(), identifier);
    }


    private List<ReportTableColumn> getColumns() {
        return this.table.getTable().getColumns();
    }


    /**
     * Returns the exception unchanged so callers can write throw passThrough(e).
     */
    private static ReportQueryingException passThrough(ReportQueryingException e) {
        return e;
    }


    // --- Private static classes ---


    private static class NullReportTableQuerying extends ReportTableQuerying {

        NullReportTableQuerying() {
            super(null);
        }


        @Override
        public ReportTableCellQuerying forCell(ReportTableRowIdentifier identifier, ReportTableColumnIdentifier columnId) throws ReportQueryingException {
            // Strict lookup on the null instance throws this distinct exception type, separating
            // it from a real missing row or column.
            throw new ReportQueryingTryThenNotTryException();
        }

    }
}
