package com.zalvevio.api.clc.workflow.branching;

/**
 * Locations step by 10, which leaves gaps: a plugin action can sit between two of them, or beyond
 * LAST_PREDEFINED_BRANCHING, such as at 40.
 */
public class BranchingPreferredMenuLocations {
	/** Preferred menu location for "Sequence count branching". */
	public static final int SEQUENCE_COUNT_BRANCHING = 10;
	/** Preferred menu location for "Coverage branching". */
	public static final int COVERAGE_BRANCHING = 20;
	/** Preferred menu location for "Sample report branching". */
	public static final int SAMPLE_REPORT_BRANCHING = 30;

	/**
	 * The last predefined menu location. <br />
	 * This is a reference point for arranging where other branching actions
	 * from plugins could be placed.
	 */
	public static final int LAST_PREDEFINED_BRANCHING = SAMPLE_REPORT_BRANCHING;
}
