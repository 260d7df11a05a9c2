/*
 * Lists the six comparison operators. Each one keeps a symbol for display and is written and read
 * back by its constant name.
 */
package com.zalvevio.api.clc.report.summary;

public enum SampleReportSummaryOperator {
    GREATER_EQUALS("≥"), GREATER_THAN(">"),
    LESS_EQUALS("≤"), LESS_THAN("<"),
    EQUALS("="), NOT_EQUALS("≠");

    private final String display;

    SampleReportSummaryOperator(String display) {
        this.display = display;
    }
    public String getDisplay() {
        return display;
    }
    public String getAsString() {
        return name();
    }
    /**
     * Reverses getAsString, so "LESS_THAN" gives LESS_THAN. valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for null.
     */
    public static SampleReportSummaryOperator getFromString(String s) throws IllegalArgumentException {
        return SampleReportSummaryOperator.valueOf(s);
    }
    public static SampleReportSummaryOperator getDefault() {
        return GREATER_EQUALS;
    }
}
