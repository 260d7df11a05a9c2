/*
 * Reads typed values from a ClcTableModel and suggests a type for each column. A column's type is
 * found lazily by scanning its non-null cells and merging the type of each value, and the result
 * is cached per column. The typed getters accept an object that is already of the right type or
 * parse its string form. On failure they throw TabularColumnValueException, with a message giving
 * the one-based row and column and their names. getFormattedValue combines these: it renders a
 * cell by its column's suggested type and falls back to the plain string.
 */
package com.zalvevio.progene.base.tabular;

import com.zalvevio.api.clc.util.tabular.TabularColumnType;
import com.zalvevio.api.clc.util.tabular.TabularColumnValueException;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TabularInterpreterImpl implements TabularInterpreter {

	private final ClcTableModel tableModel;

	/**
	 * Stays null until the first type request and is then sized to the column count at that
	 * moment. A null slot means the type has not been computed yet.
	 */
	private TabularColumnType[] suggestedColumnTypes;

	public TabularInterpreterImpl(ClcTableModel tableModel) {
		this.tableModel = tableModel;
	}

	@Override
	public int getRowCount() {
		return tableModel.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return tableModel.getColumnCount();
	}

	@Override
	public TabularColumnType getSuggestedColumnType(int columnIndex) {
		//check to see if already calculated and reuse the result if so
		if (suggestedColumnTypes != null) {
			var columnType = suggestedColumnTypes[columnIndex];
			if (columnType != null) {
				return columnType;
			}
		}

		// A column with no non-null cell yields null, which leaves its slot empty, so such a
		// column is scanned again on every call.
		if (suggestedColumnTypes == null) {
			suggestedColumnTypes = new TabularColumnType[tableModel.getColumnCount()];
		}
		var newColumnType = determineColumnType(columnIndex);
		suggestedColumnTypes[columnIndex] = newColumnType;
		return newColumnType;
	}

	@Override
	public boolean isBlank(int rowIndex, int columnIndex) {
		var value = tableModel.getValueAt(rowIndex, columnIndex);
		return value == null;
	}

	@Override
	public boolean isBlankRow(int rowIndex) throws IndexOutOfBoundsException {
		for (int columnIndex = 0; columnIndex < getColumnCount(); columnIndex++) {
			if (!isBlank(rowIndex, columnIndex)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isBlankColumn(int columnIndex) throws IndexOutOfBoundsException {
		// A non-blank header makes the column non-blank even if all of its cells are null.
		var columnName = tableModel.getColumnName(columnIndex);
		if (StringUtils.isNotBlank(columnName)) {
			return false;
		}

		for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
			if (!isBlank(rowIndex, columnIndex)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public double getDecimalValue(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var value = getValueOrFail(rowIndex, columnIndex);

		if (value instanceof Number) {
			return ((Number)value).doubleValue();
		}

		// Values that are not Numbers are parsed from their string form; for example "2.5" gives
		// 2.5.
		String s = value.toString();
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			String msg = "Failed to parse as decimal: " + s;
			msg = withLocation(msg, rowIndex, columnIndex);
			throw new TabularColumnValueException(msg, e);
		}
	}

	@Override
	public long getIntegerValue(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var value = getValueOrFail(rowIndex, columnIndex);

		if (value instanceof Number) {
			return ((Number)value).longValue();
		}

		String s = value.toString();
		// Parsing first tries an exact long and then a double rounded half up, so "3.6" gives 4
		// and "2.5" gives 3. The exception thrown carries the first parse failure.
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				double d = Double.parseDouble(s);
				return Math.round(d);
			} catch (NumberFormatException e2) {
				String msg = "Failed to parse as long: " + s;
				msg = withLocation(msg, rowIndex, columnIndex);
				throw new TabularColumnValueException(msg, e);
			}
		}

	}

	@Override
	public boolean getBooleanValue(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var value = getValueOrFail(rowIndex, columnIndex);

		if (value instanceof Boolean) {
			return (boolean)value;
		}

		var s = value.toString();
		// Only the exact lowercase strings "true" and "false" are accepted, so "TRUE" fails.
		if (Boolean.TRUE.toString().equals(s)) {
			return true;
		}

		if (Boolean.FALSE.toString().equals(s)) {
			return false;
		}

		var msg = "Failed to parse as boolean: " + s;
		msg = withLocation(msg, rowIndex, columnIndex);
		throw new TabularColumnValueException(msg);
	}

	@Override
	public Date getDateValue(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var value = getValueOrFail(rowIndex, columnIndex);
		// Strings are never parsed here; only cells that already hold Date objects succeed.
		if (value instanceof Date) {
			return (Date) value;
		}

		var msg = "Column contained something that was not a date: " + value;
		msg = withLocation(msg, rowIndex, columnIndex);
		throw new TabularColumnValueException(msg);
	}

	@Override
	public String getStringValue(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var value = getValueOrFail(rowIndex, columnIndex);
		// Whole-valued Doubles print without a fraction, so 3.0 becomes "3".
		if (value instanceof Double dv && isInteger(dv)) {
			return Long.toString(dv.longValue());
		}
		return value.toString();
	}

	@Override
	public String getFormattedValue(int rowIndex, int columnIndex) throws IndexOutOfBoundsException {
		// A blank cell gives an empty string instead of the exception the getters would throw.
		if (isBlank(rowIndex, columnIndex)) {
			return "";
		}
		try {
			return tryGetFormattedValue(rowIndex, columnIndex);
		} catch (TabularColumnValueException e) {
			return getStringValue(rowIndex, columnIndex);
		}
	}

	private String withLocation(String msg, int rowIndex, int columnIndex) {
		var sb = new StringBuilder();
		sb.append(msg);
		// Rows and columns are reported one-based.
		sb.append(" (at row ").append(rowIndex+1);

		// The first column's value is used as the row's label when it is present.
		final int firstColumnIndex = 0; //guaranteed to exist
		if (!isBlank(rowIndex, firstColumnIndex)) {
			var rowName = getStringValue(rowIndex, firstColumnIndex);
			sb.append(" (").append(rowName).append(")");
		}

		sb.append(" column ").append(columnIndex+1);
		var columnName = tableModel.getColumnName(columnIndex);
		if (StringUtils.isNotBlank(columnName)) {
			sb.append(" (").append(columnName).append(")");
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Numeric columns are normalised through the numeric getters, so in a DECIMAL column the
	 * Double 2.0 renders as "2.0", whereas getStringValue would give "2".
	 */
	private String tryGetFormattedValue(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var suggestedColumnType = getSuggestedColumnType(columnIndex);

		switch (suggestedColumnType) {
			case INTEGER:
				long l = getIntegerValue(rowIndex, columnIndex);
				return Long.toString(l);
			case DECIMAL:
				double d = getDecimalValue(rowIndex, columnIndex);
				return Double.toString(d);
			case BOOLEAN:
			case DATE:
			case STRING:
				return getStringValue(rowIndex, columnIndex);
		}
		// Reached only for an enum constant that the switch does not list.
		throw new IllegalArgumentException("Unexpected column type " + suggestedColumnType);
	}

	private Object getValueOrFail(int rowIndex, int columnIndex) throws TabularColumnValueException {
		var value = tableModel.getValueAt(rowIndex, columnIndex);
		if (value == null) {
			// This message uses zero-based indexes, unlike the messages built by withLocation.
			throw new TabularColumnValueException("No value at row " + rowIndex + " column " + columnIndex);
		}
		return value;
	}

	/**
	 * Returns null when every cell in the column is null.
	 */
	private TabularColumnType determineColumnType(int columnIndex) {
		TabularColumnType result = null;

		for (int rowIndex = 0; rowIndex < tableModel.getRowCount(); rowIndex++) {
			Object value = tableModel.getValueAt(rowIndex, columnIndex);
			if (value != null) {
				var incomingType = determineColumnType(value);
				result = determineCommonDenominatorType(result, incomingType);
			}
		}

		return result;
	}

	private static TabularColumnType determineColumnType(Object value) {
		if (value instanceof Boolean) {
			return TabularColumnType.BOOLEAN;
		}
		// The strings "true" and "false" count as BOOLEAN, just as Boolean objects do.
		if (Boolean.TRUE.toString().equals(value) || Boolean.FALSE.toString().equals(value)) {
			return TabularColumnType.BOOLEAN;
		}
		if (value instanceof Date) {
			return TabularColumnType.DATE;
		}
		// Doubles are split by whether they are whole, so a column holding 1.0 and 2.0 is INTEGER.
		// Number types other than Double and Long fall through to STRING.
		if (value instanceof Double) {
			double d = (double)value;
			if (isInteger(d)) {
				return TabularColumnType.INTEGER;
			} else {
				return TabularColumnType.DECIMAL;
			}
		}
		if (value instanceof Long) {
			return TabularColumnType.INTEGER;
		}
		return TabularColumnType.STRING;
	}

	/**
	 * Merges the types in pairs: INTEGER with DECIMAL gives DECIMAL, and any other mismatch gives
	 * STRING, which then absorbs everything. For example, INTEGER, DECIMAL, BOOLEAN gives DECIMAL
	 * and then STRING.
	 */
	private static TabularColumnType determineCommonDenominatorType(TabularColumnType current, TabularColumnType incoming) {
		if (current == null) {
			return incoming;
		}
		if (current == incoming) {
			return current;
		}
		if ((current == TabularColumnType.DECIMAL || current == TabularColumnType.INTEGER) &&
				(incoming == TabularColumnType.DECIMAL|| incoming == TabularColumnType.INTEGER)) {
			return TabularColumnType.DECIMAL;
		}
		return TabularColumnType.STRING;
	}

	private static boolean isInteger(double d) {
		// True for values with no fractional part, such as 4.0. NaN gives false, and so do values
		// beyond the long range, such as 1e19 or infinity, because Math.round clamps them to
		// Long.MAX_VALUE.
		return d == Math.round(d);
	}

}
