/*
 * Holds one text report cell whose string may be null, and reports its type as STRING.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.util.Objects;

public class ReportTableStringCellValue extends ReportTableCellValue {

	private static final long serialVersionUID = 1L;

	private final String value;

	public ReportTableStringCellValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void writeValue(ReportTableCellValueObject target) {
		// Fills only the transfer object's string slot.
		target.stringValue = value;
	}

	@Override
	public ReportTableValueType getType() {
		return ReportTableValueType.STRING;
	}

	@Override
	public String toString() {
		// Returns the raw string, so NULL_STRING prints as null.
		return value;
	}

	public static final ReportTableStringCellValue NULL_STRING = new ReportTableStringCellValue(null);

	@Override
	public boolean sameContentsAs(ReportTableCellValue cmp) {
		if (cmp instanceof ReportTableStringCellValue) {
			ReportTableStringCellValue other = (ReportTableStringCellValue) cmp;
			// Matches only another string cell with an equal string; two null strings match.
			return Objects.equals(value, other.value);
		} else {
			return false;
		}
	}
}
