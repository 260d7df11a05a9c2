/*
 * Turns a transposed report table, where each source row pairs a key with a value, into a single
 * combined row. The constructor walks the source rows in order, and each row identifier becomes a
 * column identifier through rowToColumn. The first column's cell is the report's sample name, and
 * every later cell is taken from the transposed value column of its row. Captions are read back
 * from the key column of the source row at the same index, so result column i always corresponds
 * to source row i.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.SectionBuilderAsserts;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.List;

/*
 * Accessor for tables where the rows and columns are transposed.
 */
public class TransposedReportTableAccessor implements CombinedReportTableAccessor {

    /**
     * A row that is built directly, not wrapped. Its cells list is assembled in the constructor
     * below.
     */
    private static class TransposedCombinedReportTableRow implements CombinedReportTableRow {

        private final SampleIdentifier sampleIdentifier; // use the source row
        private final List<? extends ReportTableCell> cells; // synthesize the cells array and use them as "columns"

        public TransposedCombinedReportTableRow(SampleIdentifier sampleIdentifier,
                List<? extends ReportTableCell> cells) {
            this.sampleIdentifier = sampleIdentifier;
            this.cells = cells;
        }

        @Override
        public SampleIdentifier getSampleIdentifier() {
            return sampleIdentifier;
        }

        @Override
        public List<? extends ReportTableCell> getCells() {
            return cells;
        }

    }

    private final ReportTable table;
    private final List<ReportTableColumnIdentifier> tableColumnIdentifiers; // source table columns
    private final List<ReportTableColumnIdentifier> columnIdentifiers; // target synthesized columns
    private final List<TransposedCombinedReportTableRow> rows;

    public TransposedReportTableAccessor(ReportTable table, SampleIdentifier reportId) {
        this.table = table;

        tableColumnIdentifiers =
                table.getColumns().stream().map(ReportTableColumn::getIdentifier).toList();

        // Found once by position. If the column is missing, indexOf yields -1 and the cell lookup
        // in the loop throws as soon as there is a second row.
        var valueColumnIndex = tableColumnIdentifiers.indexOf(CombinedReportIdentifiers.TRANSPOSED_VALUE_COLUMN);
        var tableRows = table.getRows();
        SectionBuilderAsserts.assertSingleSampleWhenTransposed();
        SectionBuilderAsserts.assertFirstRowIsReportWhenTransposed();

        // Requires at least one row. An empty table throws here.
        var firstRow = tableRows.get(0);
        columnIdentifiers = new ArrayList<>(tableRows.size());

        var firstRowIdentifier = firstRow.getIdentifier();
        // Column 0 takes its identifier from the first row but gets no value cell from that row.
        columnIdentifiers.add(CombinedReportIdentifiers.rowToColumn(firstRowIdentifier));

        var cells = new ArrayList<ReportTableCell>(tableRows.size());
        // The first cell is synthesized from reportId's sample name, not read from the first row's
        // cells, so column 0 holds the sample.
        cells.add(new ReportTableCell(new ReportTableStringCellValue(reportId.getSampleName())));

        // Starts at 1 because row 0 was handled above. For example, source rows [report, reads,
        // yield] give columns [report, reads, yield] through rowToColumn and cells [sample name,
        // reads value, yield value].
        for (var rowIndex = 1; rowIndex < tableRows.size(); ++rowIndex) {
            var row = tableRows.get(rowIndex);
            var rowIdentifier = row.getIdentifier();
            var columnIdentifier = CombinedReportIdentifiers.rowToColumn(rowIdentifier);
            columnIdentifiers.add(columnIdentifier);

            var valueCell = row.getCells().get(valueColumnIndex);
            cells.add(valueCell);
        }

        // The single row's identifier comes from the first source row, while its first cell shows
        // reportId's sample name.
        var id = new SampleIdentifier(firstRowIdentifier);
        var row = new TransposedCombinedReportTableRow(id, cells);
        // List.of gives an unmodifiable one-element list, so getRows always returns exactly one
        // row.
        rows = List.of(row);
    }

    @Override
    public boolean isFirstColumnSample() {
        return true; // see constructor
    }

    @Override
    public List<? extends ReportTableColumnIdentifier> getColumnIdentifiers() {
        return columnIdentifiers;
    }

    @Override
    public String getColumnCaption(int columnIndex) {
        // Looked up on each call. If the key column were absent, indexOf would give -1 and the
        // cell lookup below would throw.
        var keyColumnIndex = tableColumnIdentifiers.indexOf(CombinedReportIdentifiers.TRANSPOSED_KEY_COLUMN);
        // Because of the column-to-row mapping, columnIndex 2 reads the third source row, for
        // example the "yield" row above.
        var tableRow = table.getRows().get(columnIndex); // columnIndex = row index here
        var cell = tableRow.getCells().get(keyColumnIndex);
        // Assumes the key cells hold String values. Any other value type fails the cast with
        // ClassCastException.
        return (String) cell.getValue().getValue();
    }

    @Override
    public List<? extends CombinedReportTableRow> getRows() {
        return rows;
    }


}
