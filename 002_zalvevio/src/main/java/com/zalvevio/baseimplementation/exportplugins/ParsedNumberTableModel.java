/*
 * Wraps a report table as a generic table model for Excel export, passing column names and sizes
 * through and turning cell text into numbers where the whole text parses.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.text.NumberFormat;
import java.text.ParsePosition;

class ParsedNumberTableModel implements ClcTableModel {

	final ClcReportTableModel table;
	final NumberFormat numberFormat;
    final ExcelExportPlugin plugin;

	ParsedNumberTableModel(ExcelExportPlugin plugin, ClcReportTableModel table, NumberFormat numberFormat) {
        this.plugin = plugin;
		this.table = table;
		this.numberFormat = numberFormat;
	}

	@Override
	public String getHeaderText() {
		return null;
	}

	@Override
	public String getColumnName(int ii) {
		return table.getColumnName(ii);
	}

	@Override
	public int getColumnCount() {
		return table.getColumnCount();
	}

	@Override
	public int getRowCount() {
		return table.getRowCount();
	}

	/**
	 * With a period-decimal format, "12.5" parses to the end and becomes a Number, but "12.5 kb"
	 * stops at index 4 of 7 and is returned as text.
	 */
	@Override
	public Object getValueAt(int row, int col) {
		String str = String.valueOf((Object) table.getValueAt(row, col));
		ParsePosition begin = new ParsePosition(0);

		Number number = numberFormat.parse(str.trim(), begin);
		// If nothing parses, the index stays at 0. Non-empty text is then returned as a string,
		// while empty text matches length 0 and returns the parse result, null.
		if (begin.getIndex() != str.length()) {
			return str;
		}
		return number;
	}
}
