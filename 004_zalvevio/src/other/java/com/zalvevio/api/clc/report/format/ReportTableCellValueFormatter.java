/*
 * Turns a report table cell into display text. A null cell value, or a null stored value, gives
 * the cell's null text or "N/A". Decimals and longs go through java.text number formats, using the
 * value's pattern when one is set. Strings pass through unchanged. format dispatches on the
 * value's type tag and then casts to the matching value class, so the tag and the class must
 * agree. The number formats use the default locale.
 */
package com.zalvevio.api.clc.report.format;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueType;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ReportTableCellValueFormatter {
	
	public static final String DEFAULT_NULL_REPRESENTATION = "N/A";
	
	public static final String DEFAULT_NAN_REPRESENTATION = "N/A";

	/**
	 * Formats the cell value.
	 *
	 * @param cell The table cell to format.
	 * @return The formatted value.
	 */
	public String format(ReportTableCell cell) {
		ReportTableCellValue value = cell.getValue();
		if (value == null || value.getValue() == null) {
			String nullRepresentation = cell.getNullRepresentation();
			return nullRepresentation != null ? nullRepresentation : DEFAULT_NULL_REPRESENTATION;
		}
		
		// Any other type tag throws IllegalArgumentException, and a tag whose value object is of
		// another class fails with ClassCastException.
		switch (value.getType()) {
			case DECIMAL:
				return formatDecimal((ReportTableDecimalCellValue) value);
				
			case LONG:
				return formatLong((ReportTableLongCellValue) value);
				
			case STRING:
				return ((ReportTableStringCellValue) value).getValue();
				
			default:
				throw new IllegalArgumentException("Unexpected type of value " + value.getType());
		}
	}

	private String formatDecimal(ReportTableDecimalCellValue decimal) {
		Double value = decimal.getValue();
		// Infinities share the NaN text, so 1.0/0 shows as "N/A" unless the value sets its own NaN
		// text.
		if (Double.isNaN(value) || Double.isInfinite(value)) 
		{
			String nanRepresentation = decimal.getNaNRepresentation();
			return nanRepresentation != null ? nanRepresentation : DEFAULT_NAN_REPRESENTATION;
		}
		
		// A fresh format is built on each call, so settings never carry over between cells; with
		// no pattern, 3.14159 becomes "3.14" and 2 becomes "2.00" in an English locale.
		DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance();
		String numberFormatPattern = decimal.getFormatPattern();
		if (numberFormatPattern == null) {
			// Without a pattern, show exactly two fraction digits
			format.setMinimumFractionDigits(2);
			format.setMaximumFractionDigits(2);
		} else {
			format.applyPattern(decimal.getFormatPattern());
		}
		String formatted = format.format(value);
		return formatted;
	}
	
	private String formatLong(ReportTableLongCellValue value) {
		Long numericValue = value.getValue();
		// Use the element's pattern when present, otherwise the default integer format.
		String numberFormatPattern = value.getFormatPattern();
		@SuppressWarnings("PMD.PrematureDeclaration")
		NumberFormat format;
		if (numberFormatPattern == null) {
			// The integer instance groups thousands, so 1234567 shows as "1,234,567" in an English
			// locale.
			format = NumberFormat.getIntegerInstance();
		} else {
			format = NumberFormat.getNumberInstance();
			((DecimalFormat) format).applyPattern(numberFormatPattern);
		}
		String formatted = format.format(numericValue);
		return formatted;
	}
	
}
