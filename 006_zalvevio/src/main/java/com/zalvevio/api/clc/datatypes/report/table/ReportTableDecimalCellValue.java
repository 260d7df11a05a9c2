/*
 * Holds one decimal report cell: a boxed Double that may be null, plus an optional format pattern
 * and optional text to show for NaN. The formatter reads these getters when the value is turned
 * into text.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.clc.report.format.ReportTableCellValueFormatter;
import com.zalvevio.data.bioinformatics.report.table.ReportTableCellValueObject;

import java.util.Objects;

public class ReportTableDecimalCellValue extends ReportTableCellValue {

	private static final long serialVersionUID = 1L;

	private final Double value;
	private final String formatPattern;
	/**
	 * Text the formatter can show in place of NaN; null when none is set.
	 */
	private final String nanRepr;

	public ReportTableDecimalCellValue(Double value, String formatPattern, String nanRepr) {
		this.value = value;
		this.formatPattern = formatPattern;
		this.nanRepr = nanRepr;
	}

	/**
	 * Creates a Decimal cell value with no format pattern and no NaN representation.
	 */
	public ReportTableDecimalCellValue(Double value) {
		this(value, null, null);
	}

	@Override
	public Double getValue() {
		return value;
	}

	public String getFormatPattern() {
		return formatPattern;
	}

	@Override
	public void writeValue(ReportTableCellValueObject target) {
		// Copies the value into the shared transfer object's decimal slot, leaving its other slots
		// untouched.
		target.doubleValue = value;
	}

	@Override
	public ReportTableValueType getType() {
		return ReportTableValueType.DECIMAL;
	}

	public String getNaNRepresentation() {
		return nanRepr;
	}

	@Override
	public String toString() {
		// A null value skips the formatter and yields a fixed marker, so NULL_DECIMAL can still be
		// printed.
		if (value != null) {
			return ReportTableCellValueFormatter.formatDecimal(this);
		} else {
			return "-null decimal-";
		}
	}

	/**
	 * Shared instance with null value, pattern and NaN text.
	 */
	public static final ReportTableDecimalCellValue NULL_DECIMAL = new ReportTableDecimalCellValue(null);

	@Override
	public boolean sameContentsAs(ReportTableCellValue cmp) {
		if (cmp instanceof ReportTableDecimalCellValue) {
			ReportTableDecimalCellValue other = (ReportTableDecimalCellValue) cmp;
			// Only the numbers are compared, not pattern or NaN text. Double.equals treats NaN as
			// equal to NaN but 0.0 as different from -0.0.
			return Objects.equals(value, other.value);
		} else {
			return false;
		}
	}
}
