package com.zalvevio.client.thin.model.log;

/**
 * Periods of the audit log to query or keep.
 */
public enum LogQueryPeriod {
    OneMonth(30), TwoMonths(60), ThreeMonths(90);

    private static final long MILLISECONDS_A_DAY = 24L * 60L * 60L * 1000L;

    private final int days;

    private LogQueryPeriod(int days) {
        this.days = days;
    }

    public long getPeriodMiliSeconds() {
        return days * MILLISECONDS_A_DAY;
    }
}
