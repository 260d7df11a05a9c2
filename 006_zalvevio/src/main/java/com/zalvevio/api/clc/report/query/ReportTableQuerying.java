/*
 * Queries one structured table element by row and column identifier. Rows and columns are found
 * through ReportQueryingCommons.tryFind, so identifiers must be unique and items with null
 * identifiers are ignored. A cell is then picked by using the column's position in the column list
 * as an index into the row's cell list. forCell throws when the row or column is missing,
 * tryForCell returns ReportTableCellQuerying.NULL_INSTANCE instead, and the typed column getters
 * apply a strict cell getter to each row.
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

public class ReportTableQuerying {
    
    /** An instance to be used with 'try' methods when no table exists. */
    public static final ReportTableQuerying NULL_INSTANCE = new NullReportTableQuerying();
    
    private final ReportStructuredTableElement table;
    
    ReportTableQuerying(ReportStructuredTableElement table) {
        this.table = table;
    }
    
    public ReportTableCellQuerying forCell(ReportTableRowIdentifier rowIdentifier,
            ReportTableColumnIdentifier columnIdentifier) throws ReportQueryingException {
        // The row is looked up before the column, so when both are missing the error names the
        // row.
        ReportTableRow row = tryFindRow(rowIdentifier);
        if (row == null)
            throw new ReportQueryingException("No such row " + rowIdentifier);
        ReportTableColumn column = tryFindColumn(columnIdentifier);
        if (column == null)
            throw new ReportQueryingException("No such column " + columnIdentifier);
        return toCellQuerying(row, column);
    }
    
    public ReportTableCellQuerying tryForCell(ReportTableRowIdentifier rowIdentifier,
            ReportTableColumnIdentifier columnIdentifier) {
        // NULL_INSTANCE has no table, so it must be caught before any row lookup; equals is not
        // overridden in this class, so this is an identity check.
        if (this.equals(NULL_INSTANCE))
            return ReportTableCellQuerying.NULL_INSTANCE;
        ReportTableRow row = tryFindRow(rowIdentifier);
        if (row == null)
            return ReportTableCellQuerying.NULL_INSTANCE;
        ReportTableColumn column = tryFindColumn(columnIdentifier);
        if (column == null)
            return ReportTableCellQuerying.NULL_INSTANCE;
        return toCellQuerying(row, column);
    }
    
    public List<ReportTableCellQuerying> forColumn(
            ReportTableColumnIdentifier columnIdentifier) throws ReportQueryingException {
        // A missing column gives an empty list instead of an error, so the typed column getters
        // also return empty lists for an unknown identifier.
        ReportTableColumn column = tryFindColumn(columnIdentifier);
        if (column == null)
            return List.of();
        return toColumnQuerying(column);
    }
    
    public List<Double> getDecimalColumn(ReportTableColumnIdentifier columnIdentifier) {
        // Example: on a three-row column this returns three Doubles in row order, but a single
        // STRING-tagged cell makes the whole call throw from getDecimal.
        return getColumn(columnIdentifier, ReportTableCellQuerying::getDecimal);
    }
    
    public List<Long> getLongColumn(ReportTableColumnIdentifier columnIdentifier) {
        return getColumn(columnIdentifier, ReportTableCellQuerying::getLong);
    }
    
    public List<String> getStringColumn(ReportTableColumnIdentifier columnIdentifier) {
        return getColumn(columnIdentifier, ReportTableCellQuerying::getString);
    }
    
    /**
     * The extractor decides how strict the result is; passing
     * ReportTableCellQuerying::tryGetDecimal, for instance, yields null entries instead of a
     * failure.
     */
    public <T> List<T> getColumn(ReportTableColumnIdentifier identifier,
            Function<ReportTableCellQuerying, T> getValue) {
        List<T> values = new ArrayList<>();
        for (ReportTableCellQuerying cell : forColumn(identifier))
            values.add(getValue.apply(cell));
        return values;
    }
    
    public List<ReportTableRow> getRows() {
        // This is a read-only view: callers cannot add or remove rows through it, but changes to
        // the underlying table still show through.
        return Collections.unmodifiableList(table.getTable()
                .getRows());
    }
    
    public int getRowCount() {
        return table.getTable()
                .getRowCount();
    }
    
    /**
     * Identifiers come back in column order. One column without an identifier fails the whole call
     * rather than leaving a gap, so positions in the result match positions in the column list.
     */
    public List<ReportTableColumnIdentifier> getColumnIdentifiers() throws ReportQueryingException {
        ReportTable reportTable = table.getTable();
        List<ReportTableColumn> columns = reportTable.getColumns();
        List<ReportTableColumnIdentifier> columnIdentifiers = new ArrayList<>(columns.size());
        for (ReportTableColumn column : columns) {
            ReportTableColumnIdentifier columnIdentifier = column.getIdentifier();
            if (columnIdentifier == null)
                throw new ReportQueryingException("Column has null identifier");
            columnIdentifiers.add(columnIdentifier);
        }
        return columnIdentifiers;
    }
    
    public List<ReportTableRowIdentifier> getRowIdentifiers() throws ReportQueryingException {
        ReportTable reportTable = table.getTable();
        List<ReportTableRow> rows = reportTable.getRows();
        List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>();
        for (ReportTableRow row : rows) {
            ReportTableRowIdentifier rowIdentifier = row.getIdentifier();
            if (rowIdentifier == null)
                throw new ReportQueryingException("Row has null identifier");
            rowIdentifiers.add(rowIdentifier);
        }
        return rowIdentifiers;
    }
    
    public ReportElementIdentifier getIdentifier() {
        return table.getIdentifier();
    }
    
    public ReportTable getTable() {
        return table.getTable();
    }
    
    private ReportTableCellQuerying toCellQuerying(ReportTableRow row,
            ReportTableColumn column) {
        List<ReportTableColumn> columns = getColumns();
        // The column was taken from this same list, so indexOf finds it. Example: the third column
        // gives index 2, and a row holding only two cells then fails as uneven instead of with an
        // index error.
        int columnIndex = columns.indexOf(column);
        List<ReportTableCell> cells = row.getCells();
        if (columnIndex >= cells.size())
            throw new ReportQueryingException(
                    "Uneven table: row does not have column " + columnIndex);
        ReportTableCell cell = cells.get(columnIndex);
        return new ReportTableCellQuerying(cell);
    }
    
    private List<ReportTableCellQuerying> toColumnQuerying(ReportTableColumn column) {
        // Cells come in row order, and one short row anywhere aborts the whole column with the
        // uneven-table exception.
        return getRows().stream()
                .map(row -> toCellQuerying(row, column))
                .collect(Collectors.toList());
    }
    
    private ReportTableRow tryFindRow(ReportTableRowIdentifier rowIdentifier) {
        // tryFind throws on duplicates, so two rows sharing an identifier make every lookup of
        // that identifier fail.
        return ReportQueryingCommons.tryFind(getRows(), rowIdentifier);
    }
    
    private ReportTableColumn tryFindColumn(ReportTableColumnIdentifier columnIdentifier) {
        return ReportQueryingCommons.tryFind(getColumns(), columnIdentifier);
    }
    
    private List<ReportTableColumn> getColumns() {
        return table.getTable()
                .getColumns();
    }
    
    /**
     * Has no table. Only forCell is overridden, while tryForCell handles this instance itself
     * through the identity check.
     */
    private static class NullReportTableQuerying extends ReportTableQuerying {
        NullReportTableQuerying() {
            super(null);
        }
        
        @Override
        public ReportTableCellQuerying forCell(ReportTableRowIdentifier rowIdentifier,
                ReportTableColumnIdentifier columnIdentifier) throws ReportQueryingException {
            // A strict cell lookup on a table that was never found is reported with its own
            // exception type, not as a missing row.
            throw new ReportQueryingTryThenNotTryException();
        }
    }
}
