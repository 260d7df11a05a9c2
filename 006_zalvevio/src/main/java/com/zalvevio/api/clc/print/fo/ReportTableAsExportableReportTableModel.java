/*
 * Adapts a ReportTable to the ExportableReportTableModel interface. Column and row counts,
 * captions, background colours and alignment are all passed through to the table and its cells.
 * Cell text comes from handing each cell to the supplied formatter, so the exported text depends
 * on that formatter. No cell is exported with a link to a report element.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.awt.Color;

class ReportTableAsExportableReportTableModel implements ExportableReportTableModel {
	private final ReportTable table;
	private final ReportTableCellValueFormatter tableCellValueFormatter;

	public ReportTableAsExportableReportTableModel(ReportTable table, ReportTableCellValueFormatter tableCellValueFormatter) {
		this.table = table;
		this.tableCellValueFormatter = tableCellValueFormatter;
	}

	@Override
	public int getColumnCount() {
		return table.getColumnCount();
	}

	@Override
	public String getColumnName(int columnIndex) {
		// Indexes the column list directly, so an index outside it throws from the list.
		return table.getColumns().get(columnIndex).getCaption();
	}

	@Override
	public int getRowCount() {
		return table.getRowCount();
	}

	@Override
	public String getCell(int rowIndex, int columnIndex) {
		ReportTableCell cell = table.getCell(rowIndex, columnIndex);
		// Looks the cell up again on every call; nothing is cached, so repeated calls format the
		// cell again.
		return tableCellValueFormatter.format(cell);
	}

	@Override
	public Color getBackgroundColor(int rowIndex, int columnIndex) {
		ReportTableCell cell = table.getCell(rowIndex, columnIndex);
		return cell.getBackgroundColor();
	}

	@Override
	public ReportTableValueAlign getAlign(int rowIndex, int columnIndex) {
		return table.getAlign(rowIndex, columnIndex);
	}

	@Override
	public ReportElementIdentifier getLinkToElement(int rowIndex, int columnIndex) {
		return null;
	}

}
