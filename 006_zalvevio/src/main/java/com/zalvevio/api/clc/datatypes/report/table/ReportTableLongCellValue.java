/*
 * Holds one whole-number report cell: a boxed Long that may be null and an optional format
 * pattern. The formatter reads the pattern through its getter when the value is turned into text.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.util.Objects;

public class ReportTableLongCellValue extends ReportTableCellValue {

	private static final long serialVersionUID = 1L;

	private final Long value;
	private final String formatPattern;

	/**
	 * The format pattern may be null, as the one-argument constructor passes.
	 */
	public ReportTableLongCellValue(Long value, String formatPattern) {
		this.value = value;
		this.formatPattern = formatPattern;
	}

	/**
	 * Creates a Long cell value with no format pattern.
	 */
	public ReportTableLongCellValue(Long value) {
		this(value, null);
	}

	@Override
	public Long getValue() {
		return value;
	}

	public String getFormatPattern() {
		return formatPattern;
	}

	@Override
	public ReportTableValueType getType() {
		return ReportTableValueType.LONG;
	}

	@Override
	public void writeValue(ReportTableCellValueObject target) {
		// Copies the value into the transfer object's long slot only.
		target.longValue = value;
	}

	@Override
	public String toString() {
		// A null value skips the formatter and yields a fixed marker.
		if (value != null) {
			return ReportTableCellValueFormatter.formatLong(this);
		} else {
			return "-null long-";
		}
	}

	/**
	 * Shared instance with null value and no pattern.
	 */
	public static final ReportTableLongCellValue NULL_LONG = new ReportTableLongCellValue(null);

	@Override
	public boolean sameContentsAs(ReportTableCellValue cmp) {
		if (cmp instanceof ReportTableLongCellValue) {
			ReportTableLongCellValue other = (ReportTableLongCellValue) cmp;
			// Compares only the numbers, so two Long cells with the same value but different
			// patterns count as equal.
			return Objects.equals(value, other.value);
		} else {
			return false;
		}
	}
}
