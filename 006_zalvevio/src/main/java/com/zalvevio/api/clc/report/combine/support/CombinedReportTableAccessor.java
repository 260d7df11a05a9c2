/*
 * Gives combined-report code one row-oriented view of a report table, whether it is stored
 * normally or transposed. The forTable factory picks the implementation, and callers then read
 * column identifiers, captions and rows only through this interface.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.List;

/*
 * A uniform access interface to the rows in a table, to abstract away issues with transposed tables.
 */
public interface CombinedReportTableAccessor {

    interface CombinedReportTableRow {

        SampleIdentifier getSampleIdentifier();

        List<? extends ReportTableCell> getCells();

    }

    /**
     * Scans the column identifiers in order. The first match against the transposed key column
     * returns a TransposedReportTableAccessor built with reportId. If no column matches, including
     * when the table has no columns, the result is a DefaultReportTableAccessor given sampleName.
     */
    static CombinedReportTableAccessor forTable(ReportTable table, SampleIdentifier reportId, String sampleName) {
        var columns = table.getColumns();

        for (var column : columns) {
            if (CombinedReportIdentifiers.TRANSPOSED_KEY_COLUMN.equals(column.getIdentifier())) {
                return new TransposedReportTableAccessor(table, reportId);
            }
        }

        return new DefaultReportTableAccessor(table, sampleName);
    }

    List<? extends ReportTableColumnIdentifier> getColumnIdentifiers();

    boolean isFirstColumnSample();

    String getColumnCaption(int columnIndex);

    List<? extends CombinedReportTableRow> getRows();

}
