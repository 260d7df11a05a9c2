package com.zalvevio.api.base.algo.report;

/**
 * Holds package-wide constants. The private constructor prevents instantiation.
 */
final class SequenceStatisticsReportCalculatorConstants {

	private SequenceStatisticsReportCalculatorConstants() {
	}

	/**
	 *  Display only graphics if there are few sequences:
	 */
	static final int SHOW_GRAPHICS_SEQ_LIMIT = Integer.valueOf(10);

}
