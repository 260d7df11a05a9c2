package com.zalvevio.client.thin.model.schedule;

public class JobScheduleTypeInterval extends com.zalvevio.client.thin.model.schedule.JobScheduleType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List<com.zalvevio.client.thin.model.schedule.Interval> intervals;
    private com.zalvevio.client.thin.model.schedule.ExecutionLimit executionLimit;
    private boolean reEntrant;

    public JobScheduleTypeInterval() {
    }

    public java.util.List<com.zalvevio.client.thin.model.schedule.Interval> getIntervals() {
        return intervals;
    }

    public void setExecutionLimit(com.zalvevio.client.thin.model.schedule.ExecutionLimit arg0) {
        this.executionLimit = arg0;
    }

    public void setReEntrant(boolean arg0) {
        this.reEntrant = arg0;
    }
}
