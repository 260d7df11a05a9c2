/*
 * Writes a table model as delimited text: an optional header line of column names, then one line
 * per row, with each cell turned into plain text. A URL cell is replaced by the left part of
 * HtmlTools.getUrlString, other HTML is stripped, double quotes become single quotes when quoting
 * is on, and control-character runs become spaces. Progress runs from 0.01 to 1.0. The writer is
 * flushed but not closed, so the stream stays with the caller.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
import com.zalvevio.api.base.util.table.LongTableString;
import com.zalvevio.api.base.util.table.MultiValueLongTableString;
import com.zalvevio.api.base.util.table.MultiValueTableCellHtmlStrings;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class TableModelCSVWriter {
	public static final char TSV_SEPARATOR = '\t';
	public static final boolean ADD_QUOTES_CSV = true;
	public static final boolean ADD_QUOTES_TSV = false;

	public static void write(ClcTableModel tableModel, OutputStream outputStream, char separator, boolean addQuotes, Activity activity) throws IOException {
		PrintWriter pw = new PrintWriter(outputStream);
		// The pattern is compiled once per write; a run such as a tab followed by a newline
		// becomes one space, so each row stays on one line.
		Pattern ctrlCharsPattern = Pattern.compile("\\p{Cntrl}+");
		activity.setProgress(0.01);
		int columnCount = tableModel.getColumnCount();
		if (0 < columnCount) {
			// The header is left out only when every column name is null or empty, and null names
			// are skipped rather than written as empty fields.
			if (!isHeaderEmpty(tableModel)) {
				StringBuilder headerLine = new StringBuilder();

				for(int col = 0; col < columnCount; ++col) {
					String columnName = tableModel.getColumnName(col);
					if (columnName != null) {
						if (headerLine.length() > 0) {
							headerLine.append(separator);
						}

						if (addQuotes) {
							columnName = columnName.replace('"', '\'');
						}

						columnName = ctrlCharsPattern.matcher(columnName).replaceAll(" ");
						headerLine.append('"');
						headerLine.append(columnName);
						headerLine.append('"');
					}
				}

				pw.println(headerLine.toString());
			}

			int rowCount = tableModel.getRowCount();
			activity.setProgress(0.2);
			StringBuilder rowLine = new StringBuilder();

			for(int row = 0; row < rowCount; ++row) {
				for(int col = 0; col < columnCount; ++col) {
					Object value = tableModel.getValueAt(row, col);
					String numberValue = ClcTableModelTools.getValueAsDataString(value);
					String cell;
					if (value == null) {
						cell = "";
					} else if (!numberValue.isEmpty()) {
						cell = numberValue;
					} else if (!(value instanceof String) && !(value instanceof Number) && !(value instanceof Character) && !(value instanceof Boolean) && !(value instanceof Date) && !(value instanceof MultiValueLongTableString) && !(value instanceof LongTableString)) {
						if (value instanceof HtmlString) {
							cell = ((HtmlString)value).getHtml();
						} else if (value instanceof MultiValueTableCellHtmlStrings) {
							cell = ((MultiValueTableCellHtmlStrings)value).getHtml();
						} else {
							cell = value.toString().trim();
							// A toString equal to the default Object form (class name, at sign,
							// hex hash) carries no content, so the cell becomes empty.
							if (0 <= cell.indexOf(64) && cell.equals(value.getClass().getName() + "@" + Integer.toHexString(value.hashCode()))) {
								cell = "";
							}
						}
					} else {
						cell = ClcTableModelTools.getValueAsString(value).trim();
					}

					if (HtmlTools.isURL(cell)) {
						Pair<String, String> urlPair = HtmlTools.getUrlString(cell);
						if (urlPair != null) {
							cell = (String)urlPair.left();
						}
					} else if (HtmlTools.isHtml(cell)) {
						cell = HtmlTools.removeHtml(cell);
					}

					if (addQuotes) {
						cell = cell.replace('"', '\'');
					}

					cell = ctrlCharsPattern.matcher(cell).replaceAll(" ");
					if (rowLine.length() > 0) {
						rowLine.append(separator);
					}

					if (addQuotes) {
						rowLine.append('"');
					}

					rowLine.append(cell);
					if (addQuotes) {
						rowLine.append('"');
					}
				}

				pw.println(rowLine.toString());
				// The builder is reused across rows, so it is cleared here; the separator check
				// relies on it being empty at the start of each row.
				rowLine.setLength(0);
				// A stop request still leaves the current row written.
				if (activity.shouldStop()) {
					break;
				}

				// Every 50 rows, progress maps onto the range 0.2 to 0.95: row 100 of 400 gives
				// 100/400*0.75+0.2 = 0.3875.
				if (row % 50 == 0) {
					activity.setProgress((double)row / (double)rowCount * 0.75D + 0.2D);
				}
			}

			activity.setProgress(1.0D);
		}

		pw.flush();
	}

	private static boolean isHeaderEmpty(ClcTableModel tableModel) {
		for(int i = 0; i < tableModel.getColumnCount(); ++i) {
			String name = tableModel.getColumnName(i);
			if (name != null && name.length() > 0) {
				return false;
			}
		}

		return true;
	}

	public static char getFieldSeparator() {
		return getFieldSeparator(Locale.getDefault());
	}

	public static char getFieldSeparator(Locale locale) {
		NumberFormat numberFormat = NumberFormat.getInstance(locale);
		String formatted = numberFormat.format(1.2D);
		// Formatting 1.2 reveals the locale's decimal mark. A comma there, as in "1,2", makes ';'
		// the separator so decimals stay in one field; otherwise ',' is used.
		char secondChar = formatted.charAt(1);
		char separator = ',';
		if (secondChar == ',') {
			separator = ';';
		}

		return separator;
	}
}
