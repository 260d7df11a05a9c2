package com.zalvevio.client.thin.model.log;

public enum LogQueryPeriod {
    OneMonth, ThreeMonths, TwoMonths;

    private long periodMiliSeconds;

    public long getPeriodMiliSeconds() {
        return periodMiliSeconds;
    }
}
