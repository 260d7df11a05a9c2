/*
 * Defines a table column whose caption comes from several caption lines, joined with spaces for
 * the normal caption and with a space plus newline for the narrow one, so a narrow layout breaks
 * the caption between those lines.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;

import java.util.List;

public class LineBreakableTableColumnDefinition implements TableColumnDefinition {
	
	private final String caption;
	private final String narrowCaption;
	private final ReportTableColumnIdentifier identifier;
	private final TableColumnValueType type;
	
	public LineBreakableTableColumnDefinition(
			List<? extends String> multiLineCaptions,
			ReportTableColumnIdentifier identifier, 
			TableColumnValueType type) {
		// E.g. lines ["Mean", "coverage"] give "Mean coverage" here and "Mean \ncoverage" for the
		// narrow caption.
		caption = String.join(" ", multiLineCaptions);
		narrowCaption = String.join(" \n", multiLineCaptions);
		this.identifier = identifier;
		this.type = type;
	}

	@Override
	public String getCaption() {
		return caption;
	}
	
	@Override
	public String getNarrowCaption() {
		return narrowCaption;
	}
	
	@Override
	public ReportTableColumnIdentifier getIdentifier() {
		return identifier;
	}
	
	@Override
	public TableColumnValueType getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return caption + " (" + identifier + ") of " + type;
	}
	
}
