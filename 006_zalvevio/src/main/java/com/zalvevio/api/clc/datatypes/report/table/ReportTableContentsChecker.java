/*
 * Compares two report tables field by field and tells whether they have the same contents. The
 * public entry point first checks the columns in order, then the rows in order. Each row check
 * compares the row identifier and then each cell in order. The first difference found ends the
 * check with false.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import java.util.List;
import java.util.Objects;

public class ReportTableContentsChecker {

	/**
	 * Column and row lists must match in size and, position by position, in contents, so order
	 * matters. Example: two tables with two columns each whose second captions differ return false
	 * before any row is looked at. A null table throws NullPointerException.
	 */
	public static boolean sameContents(ReportTable reportTable1, ReportTable reportTable2) {

		List<ReportTableColumn> columns1 = reportTable1.getColumns();
		List<ReportTableColumn> columns2 = reportTable2.getColumns();
		if (columns1.size() != columns2.size())
			return false;

		for (int c = 0; c < columns1.size(); c++) {
			ReportTableColumn column1 = columns1.get(c);
			ReportTableColumn column2 = columns2.get(c);
			if (!sameContents(column1, column2))
				return false;
		}

		List<ReportTableRow> rows1 = reportTable1.getRows();
		List<ReportTableRow> rows2 = reportTable2.getRows();
		if (rows1.size() != rows2.size())
			return false;

		for (int r = 0; r < rows1.size(); r++) {
			ReportTableRow row1 = rows1.get(r);
			ReportTableRow row2 = rows2.get(r);
			if (!sameContents(row1, row2))
				return false;
		}

		return true;

	}

	/**
	 * Columns match when both identifier and caption are equal; either may be null on both sides.
	 */
	private static boolean sameContents(ReportTableColumn column1, ReportTableColumn column2) {

		return Objects.equals(column1.getIdentifier(), column2.getIdentifier())
				&& Objects.equals(column1.getCaption(), column2.getCaption());

	}

	/**
	 * The row identifiers are compared first, so rows with different identifiers are rejected
	 * without reading their cells.
	 */
	private static boolean sameContents(ReportTableRow row1, ReportTableRow row2) {

		if (!Objects.equals(row1.getIdentifier(), row2.getIdentifier()))
			return false;

		List<ReportTableCell> cells1 = row1.getCells();
		List<ReportTableCell> cells2 = row2.getCells();
		if (cells1.size() != cells2.size())
			return false;

		for (int c = 0; c < cells1.size(); c++) {
			ReportTableCell cell1 = cells1.get(c);
			ReportTableCell cell2 = cells2.get(c);
			if (!sameContents(cell1, cell2))
				return false;
		}

		return true;

	}

	/**
	 * Cells match on background color, alignment, value type and raw value. Format pattern and NaN
	 * text are not compared, so two decimal cells showing 1.5 in different formats still match. A
	 * null cell or null value throws NullPointerException.
	 */
	static boolean sameContents(ReportTableCell cell1, ReportTableCell cell2) {

		if (!Objects.equals(cell1.getBackgroundColor(), cell2.getBackgroundColor()))
			return false;
		if (cell1.getAlign() != cell2.getAlign())
			return false;

		ReportTableCellValue value1 = cell1.getValue();
		ReportTableCellValue value2 = cell2.getValue();
		if (value1.getType() != value2.getType())
			return false;
		// Objects.equals on boxed numbers uses their equals method, so a Double NaN equals another
		// NaN, while 0.0 and -0.0 differ.
		if (!Objects.equals(value1.getValue(), value2.getValue()))
			return false;

		return true;

	}

}
