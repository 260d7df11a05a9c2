package com.zalvevio.baseimplementation.exportplugins.gff3;

/**
 * Types of problems that can appear during the conversion process.
 */
public enum ProblemType {
	/**
	 * Problems groups logged messages by these constants and caps each group separately.
	 */
	SCORE_NOT_A_NUMBER,
	NO_FRAME_ON_CDS,
	REMOVED_ANNOTATION,
	PHASE_INCONSISTENT,
	MULTIPLE_IDS, PHASE_NOT_IN_INTERVAL
}
