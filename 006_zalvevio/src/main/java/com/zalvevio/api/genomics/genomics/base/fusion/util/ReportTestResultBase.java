/*
 * Wraps a report and looks up values in its two-column tables by the caption in the first column.
 * getValueOfCellWithCaption casts the report to SimpleReport and visits each top-level composite
 * element. Inside each one it scans the direct table and structured-table children, collecting the
 * second-column value of every row whose first cell equals the caption. Exactly one match is
 * required across the whole report. The typed getters run this lookup and then convert a Long,
 * Double or String cell value.
 */
package com.zalvevio.api.genomics.genomics.base.fusion.util;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helper for tests that reads values from the two-column tables of a result report.
 */
public abstract class ReportTestResultBase {
	/**
	 * Every lookup reads this report; anything other than a SimpleReport makes the cast in
	 * getValueOfCellWithCaption throw ClassCastException.
	 */
	private final Report report;

	public ReportTestResultBase(final Report report) {
		this.report = report;
	}

	public Report getReport() {
		return report;
	}

	/**
	 * Matches from all sections are pooled, so a caption that appears in two tables fails with
	 * "got 2", and one that appears in none fails with "got 0".
	 */
	public Object getValueOfCellWithCaption(String caption) {
		final SimpleReport cast = (SimpleReport) report;
		final Collection<ReportElement> reportElements = cast
				.getReportElements();
		final Collection<Object> matches = new ArrayList<Object>();
		for (final ReportElement reportElement : reportElements) {
			// Top-level elements that are not composites, such as loose tables, are never
			// searched.
			if (!(reportElement instanceof ReportCompositeElement)) {
				continue;
			}
			addValueOfCellWithCaptionFromSection(
					(ReportCompositeElement) reportElement, caption, matches);
		}

		if (1 != matches.size()) {
			throw new AssertionError("Expected exactly one tablerow with caption " + caption
					+ ", got " + matches.size());
		}

		final Object value = matches.iterator().next();
		return value;
	}

	/**
	 * A Long is narrowed with intValue, so values outside the int range wrap. A String goes
	 * through Integer.parseInt, so a value like "12.5" throws NumberFormatException.
	 */
	public int getIntegerValueOfCellWithCaption(String caption) {
		final Object value = getValueOfCellWithCaption(caption);
		if (value instanceof Long) {
			final Long l = (Long) value;
			return l.intValue();
		}
		if (value instanceof String) {
			return Integer.parseInt((String) value);
		}

		throw new AssertionError("Expected to find a Long in row with caption "
				+ caption + ", got " + value.getClass().getSimpleName());
	}

	/**
	 * Classic table cells arrive as Strings and take the Double.valueOf branch; structured cells
	 * may already hold a Double.
	 */
	public Double getDoubleValueOfCellWithCaption(String caption) {
		final Object value = getValueOfCellWithCaption(caption);
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof String) {
			return Double.valueOf((String) value);
		}

		throw new AssertionError("Expected to find a Double in row with caption "
				+ caption + ", got " + value.getClass().getSimpleName());
	}

	/**
	 * Only direct children of the section are scanned; composites nested inside it are not
	 * visited. The overload is chosen by the cast in each branch.
	 */
	private void addValueOfCellWithCaptionFromSection(
			ReportCompositeElement section, String caption, Collection<Object> addTo) {
		final List<ReportElement> reportElements = section
				.getReportElementList();
		for (final ReportElement reportElement : reportElements) {
			if (reportElement instanceof ReportTableElement) {
				addValueOfCellWithCaptionFromTable(
						(ReportTableElement) reportElement, caption, addTo);
			} else if (reportElement instanceof ReportStructuredTableElement) {
				addValueOfCellWithCaptionFromTable(
						(ReportStructuredTableElement) reportElement, caption,
						addTo);
			}
		}
	}

	private void addValueOfCellWithCaptionFromTable(ReportTableElement table,
			String caption, Collection<Object> addTo) {
		final ClcReportTableModel tableModel = table.getTable();
		// Tables with any column count other than two are skipped without error.
		if (tableModel.getColumnCount() != 2) {
			return;
		}

		final int rowCount = tableModel.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			// A caption cell that is not a String throws ClassCastException. A null cell never
			// matches, but a null caption argument throws NullPointerException at equals.
			final String curCaption = (String) tableModel.getValueAt(i, 0);
			if (caption.equals(curCaption)) {
				// Values from this table kind are always cast to String, which is why the numeric
				// getters accept Strings.
				final String value = (String) tableModel.getValueAt(i, 1);
				addTo.add(value);
			}
		}
	}

	private void addValueOfCellWithCaptionFromTable(
			ReportStructuredTableElement table, String caption, Collection<Object> addTo) {
		final ReportTable tableModel = table.getTable();
		if (tableModel.getColumnCount() != 2) {
			return;
		}

		final int rowCount = tableModel.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			// Structured cells wrap their content twice, so getValue is applied twice to reach the
			// raw value.
			final String curCaption = (String) tableModel.getCell(i, 0)
					.getValue().getValue();
			if (caption.equals(curCaption)) {
				// The value is kept as an Object, so a Long or Double reaches the typed getters
				// unchanged.
				final Object value = tableModel.getCell(i, 1).getValue()
						.getValue();
				addTo.add(value);
			}
		}
	}
}
