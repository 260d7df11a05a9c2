package com.zalvevio.api.clc.base.algo.report;

/**
 * Package local constant holder.
 */
final class SequenceStatisticsReportCalculatorConstants {
    private SequenceStatisticsReportCalculatorConstants() {}

    /**
     * Sequence count limit for showing detailed composition graphics in statistics reports.
     */
    static final int SHOW_GRAPHICS_SEQ_LIMIT = Integer.valueOf(10);

}
