/*
 * Splits a wide report table into several narrower views over the same data. Each view exposes a
 * contiguous run of columns and can repeat column 0 at the front. Every accessor maps a view
 * column to the original and forwards the call; rows pass through unchanged.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class PartitionedExportableReportTableModel implements ExportableReportTableModel {

	private final ExportableReportTableModel original;
	/**
	 * startColumnIndex is inclusive and endColumnIndex exclusive, both in the original's column
	 * numbering.
	 */
	private final int startColumnIndex;
	private final int endColumnIndex;
	private final boolean repeatFirstColumn;

	public PartitionedExportableReportTableModel(ExportableReportTableModel original, int startColumnIndex,
			int endColumnIndex, boolean repeatFirstColumn) {
		this.original = original;
		this.startColumnIndex = startColumnIndex;
		this.endColumnIndex = endColumnIndex;
		this.repeatFirstColumn = repeatFirstColumn;
	}

	@Override
	public int getColumnCount() {
		// For a view over original columns 4 to 6 (end 7) with the first column repeated, this
		// gives 1 + (7 - 4) = 4.
		return (repeatFirstColumn ? 1 : 0) + (endColumnIndex - startColumnIndex);
	}

	@Override
	public String getColumnName(int columnIndex) {
		int originalColumnIndex = getColumnIndexInOriginal(columnIndex);
		return original.getColumnName(originalColumnIndex);
	}

	@Override
	public int getRowCount() {
		return original.getRowCount();
	}

	@Override
	public String getCell(int rowIndex, int columnIndex) {
		int originalRowIndex = getRowIndexInOriginal(rowIndex);
		int originalColumnIndex = getColumnIndexInOriginal(columnIndex);
		return original.getCell(originalRowIndex, originalColumnIndex);
	}

	@Override
	public Color getBackgroundColor(int rowIndex, int columnIndex) {
		int originalRowIndex = getRowIndexInOriginal(rowIndex);
		int originalColumnIndex = getColumnIndexInOriginal(columnIndex);
		return original.getBackgroundColor(originalRowIndex, originalColumnIndex);
	}

	@Override
	public ReportTableValueAlign getAlign(int rowIndex, int columnIndex) {
		int originalRowIndex = getRowIndexInOriginal(rowIndex);
		int originalColumnIndex = getColumnIndexInOriginal(columnIndex);
		return original.getAlign(originalRowIndex, originalColumnIndex);
	}

	@Override
	public ReportElementIdentifier getLinkToElement(int rowIndex, int columnIndex) {
		int originalRowIndex = getRowIndexInOriginal(rowIndex);
		int originalColumnIndex = getColumnIndexInOriginal(columnIndex);
		return original.getLinkToElement(originalRowIndex, originalColumnIndex);
	}

	private int getRowIndexInOriginal(int rowIndex) {
		return rowIndex;
	}

	/**
	 * With repetition, view column 0 is original column 0 and view column c is c - 1 + start, so
	 * with start 4, view column 2 maps to 5. Without repetition, columns simply shift by start.
	 */
	private int getColumnIndexInOriginal(int columnIndex) {
		if (repeatFirstColumn) {
			if (columnIndex == 0) {
				return 0;
			}
			return (columnIndex - 1) + startColumnIndex;
		}
		return columnIndex + startColumnIndex;
	}

	/**
	 * Throws if colLimit leaves no room beyond the fixed column. Example: 10 columns, limit 4,
	 * repeating gives ceil(9/3) = 3 views over original ranges [1,4), [4,7) and [7,10), each 4
	 * wide. Without repeating, ceil(10/4) = 3 views over [0,4), [4,8) and [8,10), the last only 2
	 * wide.
	 */
	public static List<PartitionedExportableReportTableModel> partition(ExportableReportTableModel tableModel,
			int colLimit, boolean repeatFirstColumn) {
		int fixedColumns = repeatFirstColumn ? 1 : 0;
		int columnCount = tableModel.getColumnCount();
		if (colLimit <= fixedColumns) {
			throw new IllegalArgumentException(
					"Cannot partition into " + colLimit + " columns when there is " + fixedColumns + " fixed column(s)");
		}
		int numberOfTables = (int) Math.ceil(((columnCount - fixedColumns) * 1.0) / (colLimit - fixedColumns));
		List<PartitionedExportableReportTableModel> result = new ArrayList<>(numberOfTables);

		// Starts after column 0 when it is repeated, so the first view does not show it twice.
		int startColumnIndex = fixedColumns;
		for (int tableIndex = 0; tableIndex < numberOfTables; tableIndex++) {
			int endColumnIndex = Math.min(startColumnIndex + colLimit - fixedColumns, columnCount);
			result.add(new PartitionedExportableReportTableModel(tableModel, startColumnIndex, endColumnIndex,
					repeatFirstColumn));
			startColumnIndex = endColumnIndex;
		}

		return result;
	}
}
