/*
 * Identifiers for the trim report, its tables, columns and fixed rows, which give each element a
 * name independent of its caption. TrimSequencesReportBuilder imports them statically and pairs
 * each column identifier with a caption from TrimSequencesReportConstants. Rows for individual
 * trim reasons get identifiers built on demand rather than held as constants.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;

/**
 * The identifiers used in the report for trim sequences
 */
public class TrimSequencesReportIdentifiers {

	public static final ReportIdentifier REPORT = new ReportIdentifier("trim_sequences");
	public static final ReportElementIdentifier SUMMARY_PER_REASON_IDENTIFIER = new ReportElementIdentifier("summary_per_reason");
	public static final ReportTableColumnIdentifier SUMMARY_PER_REASON_TYPE_COLUMN = new ReportTableColumnIdentifier("reason");
	public static final ReportTableColumnIdentifier SUMMARY_PER_REASON_COUNT_COLUMN = new ReportTableColumnIdentifier("trimmed");
	public static final ReportElementIdentifier SUMMARY_PER_INPUT_IDENTIFIER = new ReportElementIdentifier("summary_per_input");
	public static final ReportTableColumnIdentifier SUMMARY_PER_INPUT_SAMPLE_COLUMN = new ReportTableColumnIdentifier("sample_name");
	/**
	 * Holds the count of sequences per input, whatever the sequences are.
	 */
	public static final ReportTableColumnIdentifier SUMMARY_PER_INPUT_NUMBER_OF_READS = new ReportTableColumnIdentifier("number_of_reads");
	public static final ReportTableColumnIdentifier SUMMARY_PER_INPUT_AVG_LENGTH_BEFORE_TRIM = new ReportTableColumnIdentifier("avg_length_before_trim");
	public static final ReportTableColumnIdentifier SUMMARY_PER_INPUT_AVG_LENGTH_AFTER_TRIM = new ReportTableColumnIdentifier("avg_length_after_trim");
	/**
	 * The row identifiers for not_trimmed and multiple_reasons mark rows that are not tied to a
	 * single trim reason.
	 */
	public static final ReportTableRowIdentifier SUMMARY_PER_REASON_NOT_TRIMMED = new ReportTableRowIdentifier("not_trimmed");
	public static final ReportTableRowIdentifier SUMMARY_PER_REASON_MULTIPLE_REASONS = new ReportTableRowIdentifier("multiple_reasons");
	public static final ReportElementIdentifier UNIVEC_VERSION = new ReportElementIdentifier("univec_version");

	/**
	 * Uses the enum constant's name, so renaming a constant changes its row identifier. A new
	 * identifier object is created on each call.
	 */
	public static ReportTableRowIdentifier getTrimReasonRowIdentifier(TrimSequencesReason reason) {
		return new ReportTableRowIdentifier(reason.name());
	}

	public static final ReportElementIdentifier PER_SEQUENCE_IDENTIFIER = new ReportElementIdentifier("per_sequence");
	/**
	 * Several names here match caption constants, so the builder qualifies both with their class
	 * names to tell them apart.
	 */
	public static final ReportTableColumnIdentifier PER_SEQUENCE_NAME = new ReportTableColumnIdentifier("sequence_name");
	public static final ReportTableColumnIdentifier PER_SEQUENCE_REASONS = new ReportTableColumnIdentifier("reasons");
	public static final ReportTableColumnIdentifier PER_SEQUENCE_LENGTH_BEFORE = new ReportTableColumnIdentifier("length_before_trim");
	public static final ReportTableColumnIdentifier PER_SEQUENCE_LENGTH_AFTER = new ReportTableColumnIdentifier("length_after_trim");
	public static final ReportTableColumnIdentifier PER_SEQUENCE_TRIMMED_FRACTION = new ReportTableColumnIdentifier("trimmed_fraction");
	
}
