package com.zalvevio.client.thin.model.schedule;

public class ScheduledCommandReference implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object jobScheduleManifest;
    private java.lang.String scheduleId;

    public ScheduledCommandReference() {
    }

    public java.lang.Object getJobScheduleManifest() {
        return jobScheduleManifest;
    }

    public java.lang.String getScheduleId() {
        return scheduleId;
    }
}
