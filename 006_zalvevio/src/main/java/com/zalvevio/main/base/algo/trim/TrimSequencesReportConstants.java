/*
 * Caption text shown for the trim report's sections and table columns, grouped by the section that
 * uses them. TrimSequencesReportBuilder imports these statically as captions. The column
 * identifiers in TrimSequencesReportIdentifiers pair with these captions, and some of them share a
 * name.
 */
package com.zalvevio.main.base.algo.trim;

/**
 * Known tokens in the results from trim sequences.
 */
public class TrimSequencesReportConstants {

	// Trim reasons
	public static final String PER_REASON_CAPTION = "Trim summary";
	public static final String PER_REASON_TYPE_CAPTION = "Trim type";
	public static final String PER_REASON_COUNT = "Sequences";

	// Report per input
	public static final String PER_INPUT_CAPTION = "Trimming per input";
	public static final String PER_INPUT_NAME = "Name";
	public static final String PER_INPUT_SEQUENCE_COUNT = "Number of sequences";
	public static final String PER_INPUT_AVG_LENGTH_BEFORE = "Avg length";
	public static final String PER_INPUT_AVG_LENGTH_AFTER = "Avg length after trim";

	// Report per sequence
	public static final String PER_SEQUENCE_CAPTION = "Trimming per sequence";
	/**
	 * Shares its name with an identifier constant, so the builder must qualify it with the class
	 * name.
	 */
	public static final String PER_SEQUENCE_NAME = "Sequence";
	public static final String PER_SEQUENCE_TYPE = "Trim type";
	public static final String PER_SEQUENCE_LENGTH_BEFORE = "Length";
	public static final String PER_SEQUENCE_LENGTH_AFTER = "Length after trim";
	public static final String PER_SEQUENCE_FRACTION = "Trimmed %";

}
