/*
 * Adapts a ClcReportTableModel to ExportableReportTableModel: counts, column names and cells pass
 * straight through, a ColorChoice with no chosen color becomes a null background, and links are
 * always null. Alignment is fixed per column when the adapter is built.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ColorChoice;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.awt.Color;

class ClcReportTableModelAsExportableReportTableModel implements ExportableReportTableModel
{
    private final ClcReportTableModel table;
    /**
     * One entry per column, filled once in the constructor; getAlign ignores the row index.
     */
    private final ReportTableValueAlign[] aligns;

    public ClcReportTableModelAsExportableReportTableModel(ClcReportTableModel table)
    {
        this.table = table;
        int columnCount = table.getColumnCount();
        aligns = new ReportTableValueAlign[columnCount];
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
        {
            // Columns that TableUtilBase.isNumberColumn reports as numeric are right-aligned and
            // all others left-aligned; a name column followed by a count column gives LEFT, RIGHT.
            ReportTableValueAlign align = TableUtilBase.isNumberColumn(columnIndex, table) ? ReportTableValueAlign.RIGHT
                    : ReportTableValueAlign.LEFT;
            aligns[columnIndex] = align;
        }
    }

    @Override
    public int getColumnCount()
    {
        return table.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return table.getColumnName(columnIndex);
    }

    @Override
    public int getRowCount()
    {
        return table.getRowCount();
    }

    @Override
    public String getCell(int rowIndex, int columnIndex)
    {
        // Fetches the table array from the model on every call and indexes it row first, then
        // column.
        return table.getTable()[rowIndex][columnIndex];
    }

    @Override
    public Color getBackgroundColor(int rowIndex, int columnIndex)
    {
        ColorChoice colorChoice = table.getBackgroundColor(rowIndex, columnIndex);
        if (colorChoice.isNoColorChosen())
        {
            return null;
        }
        return colorChoice.getColor();
    }

    @Override
    public ReportTableValueAlign getAlign(int rowIndex, int columnIndex)
    {
        return aligns[columnIndex];
    }

    @Override
    public ReportElementIdentifier getLinkToElement(int rowIndex, int columnIndex)
    {
        return null;
    }
}
