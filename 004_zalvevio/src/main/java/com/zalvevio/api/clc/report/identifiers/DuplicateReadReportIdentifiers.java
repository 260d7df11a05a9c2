package com.zalvevio.api.clc.report.identifiers;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * Identifier of duplicate read report report elements.
 *
 */
public class DuplicateReadReportIdentifiers {

	/** Top level identifier for duplicate read report report elements. **/
	public static final ReportIdentifier REPORT = new ReportIdentifier("remove.duplicate.mapped.reads");

	/** Identifier for the distribution scatter plot. **/
	public static final ReportElementIdentifier DISTRIBUTION = new ReportElementIdentifier("remove.duplicate.mapped.reads.distribution");

	/** Identifier for the summary table. **/
	public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("remove.duplicate.mapped.reads.summary");

	/** Identifier for the "x" column (x dimension of the plot). **/
	public static final ReportTableColumnIdentifier X = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.x");

	/** Identifier for the "y" column (y dimension of the plot). **/
	public static final ReportTableColumnIdentifier Y = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.y");

	/** Identifier for the "name" column. **/
	public static final ReportTableColumnIdentifier NAME = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.name");

	/** Identifier for the "input sequences" column. **/
	public static final ReportTableColumnIdentifier INPUT_SEQUENCES = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.input.sequences");

	/** Identifier for the "duplicates" column. **/
	public static final ReportTableColumnIdentifier DUPLICATES = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.duplicates");

	/** Identifier for the "remaining" column. **/
	public static final ReportTableColumnIdentifier REMAINING = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.remaining");

	/** Identifier for the "duplicates %" column. **/
	public static final ReportTableColumnIdentifier DUPLICATES_PERC = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.duplicates.percentage");

	/** Identifier for the "remaining %" column. **/
	public static final ReportTableColumnIdentifier REMAINING_PERC = new ReportTableColumnIdentifier("remove.duplicate.mapped.reads.remaining.percentage");
}
