package com.zalvevio.api.base.algo.report;

/**
 * Constants used internally in the classes for sequence statistics
 * calculations.
 */
final class SequenceStatisticsReportCalculatorConstants {

    /**
     * No instances; the class only holds package-level constants.
     */
    private SequenceStatisticsReportCalculatorConstants() {
    }

    /**
     * Sequence limit for showing graphics.
     */
    final static int SHOW_GRAPHICS_SEQ_LIMIT = new Integer(10);

}
