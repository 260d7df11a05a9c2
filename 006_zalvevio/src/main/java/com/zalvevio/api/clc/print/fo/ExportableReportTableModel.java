/*
 * Read-only view of a table for export: size, column headers, cell text, and per-cell background
 * color, alignment and link target. The adapter in this package returns null both for no
 * background and for no link.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.awt.Color;

public interface ExportableReportTableModel
{
    public int getColumnCount();

    public String getColumnName(int columnIndex);

    public int getRowCount();

    public String getCell(int rowIndex, int columnIndex);

    public Color getBackgroundColor(int rowIndex, int columnIndex);

    public ReportTableValueAlign getAlign(int rowIndex, int columnIndex);
    
    public ReportElementIdentifier getLinkToElement(int rowIndex, int columnIndex);
}
