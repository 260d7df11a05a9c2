/*
 * Wraps an ordinary report table so that each source row becomes one combined row, with the
 * columns passed through in table order. The constructor builds the column identifiers and the
 * wrapped rows once. Captions are still read from the wrapped table on each call. The caller's
 * sample name is applied only when the table has exactly one row.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.List;

/*
 * Basic implementation of a table accessor wrapper for typical, non-transposed tables
 */
public class DefaultReportTableAccessor implements CombinedReportTableAccessor {

    /**
     * Adapts one source row and holds an optional name that replaces the sample name from the row
     * identifier.
     */
    private static class DefaultCombinedReportTableRow implements CombinedReportTableRow {

        private final ReportTableRow tableRow;
        private final String useSampleName; // overrides the sample name from the row identifier when not null

        public DefaultCombinedReportTableRow(ReportTableRow tableRow, String useSampleName) {
            this.tableRow = tableRow;
            this.useSampleName = useSampleName;
        }

        @Override
        public SampleIdentifier getSampleIdentifier() {
            // Builds a new SampleIdentifier from the row identifier on every call, then swaps in
            // the override name if there is one. For example, a one-row table given sampleName
            // "S1" reports "S1" whatever name its row identifier holds. In a two-row table the
            // override is null, so each row keeps the name from its own identifier.
            var sampleIdentifier = new SampleIdentifier(tableRow.getIdentifier());

            if (useSampleName != null) {
                sampleIdentifier = sampleIdentifier.withSampleName(useSampleName);
            }

            return sampleIdentifier;
        }

        @Override
        public List<? extends ReportTableCell> getCells() {
            return tableRow.getCells();
        }

    }

    private final ReportTable table;
    private final List<ReportTableColumnIdentifier> columnIdentifiers;
    private final List<DefaultCombinedReportTableRow> rows;

    public DefaultReportTableAccessor(ReportTable table, String sampleName) {
        this.table = table;

        // Computed once here, so it reflects the columns as they were at construction and lines up
        // position by position with the cells of each row.
        columnIdentifiers =
                table.getColumns().stream().map(ReportTableColumn::getIdentifier).toList();

        var tableRows = table.getRows();
        var useSampleName = tableRows.size() == 1 ? sampleName: null; // only a single-row table takes the given name
        rows = new ArrayList<>(tableRows.size());

        for (var tableRow: tableRows) {
            rows.add(new DefaultCombinedReportTableRow(tableRow, useSampleName));
        }

    }

    @Override
    public List<? extends ReportTableColumnIdentifier> getColumnIdentifiers() {
        return columnIdentifiers;
    }

    @Override
    public String getColumnCaption(int columnIndex) {
        // columnIndex indexes the source table's columns directly, so it matches positions in
        // getColumnIdentifiers.
        return table.getColumns().get(columnIndex).getCaption();
    }

    @Override
    public boolean isFirstColumnSample() {
        // Returns true unconditionally, as the transposed accessor does, so callers get the same
        // answer from either implementation.
        return true;
    }

    @Override
    public List<? extends CombinedReportTableRow> getRows() {
        return rows;
    }

}
