/*
 * Models one report table row as an optional identifier plus an ordered cell list. For
 * serialization it swaps itself for a flat value object holding the identifier as a string. The
 * static REPLACER rebuilds a row from that value. restoreState is unsupported.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableRowValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

public class ReportTableRow implements ReportIdentifiable, Replaceable {

	private static final long serialVersionUID = 1L;

	private final ReportTableRowIdentifier identifier;
	private final List<ReportTableCell> cells;

	/**
	 * The given list is kept as is, not copied, so later changes by the caller show through this
	 * row.
	 */
	public ReportTableRow(ReportTableRowIdentifier identifier, List<ReportTableCell> cells) {
		this.identifier = identifier;
		this.cells = cells;
	}

	@Override
	public ReportTableRowIdentifier getIdentifier() {
		return identifier;
	}

	public List<ReportTableCell> getCells() {
		// Returns a read-only view: callers cannot change cells through it, but changes to the
		// backing list still appear.
		return Collections.unmodifiableList(cells);
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		// Rebuilding goes through REPLACER, which makes a new row, so in-place restore is not
		// supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public ReportTableRowValue writeReplace() throws ObjectStreamException {
		ReportTableRowValue value = new ReportTableRowValue();
		// A null identifier stays null in the value object rather than becoming a string.
		value.identifier = identifier == null ? null : identifier.getAsString();
		value.cells = cells;
		return value;
	}

	@Override
	public String toString() {
		if (identifier != null) {
			// Example: cells [a, b] with identifier r1 print as "[a, b] (r1)".
			return cells.toString() + " (" + identifier + ")";
		} else {
			return cells.toString();
		}
	}

	/**
	 * Turns a stored row value back into a row, pairing the row class with its value class.
	 */
	public static final Replacer<ReportTableRowValue> REPLACER = new ReportTableRowValueReplacer();

	private static class ReportTableRowValueReplacer extends AbstractReplacer<ReportTableRowValue> {

		public ReportTableRowValueReplacer() {
			super(ReportTableRow.class, ReportTableRowValue.class);
		}

		@Override
		public ReportTableRow getReplacementFor(ReportTableRowValue value) {
			String identifierString = value.identifier;
			// A null identifier string gives a row with no identifier; otherwise the string is
			// wrapped again.
			ReportTableRowIdentifier identifier = identifierString == null ? null
					: new ReportTableRowIdentifier(identifierString);
			List<ReportTableCell> cells = value.cells;

			return new ReportTableRow(identifier, cells);
		}

	}

}
