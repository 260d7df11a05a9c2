package com.zalvevio.client.thin.model.schedule;

public class JobScheduleManifest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.schedule.JobScheduleType jobScheduleType;
    private java.lang.Object metadata;
    private boolean createExecutionLog;

    public JobScheduleManifest() {
    }

    public com.zalvevio.client.thin.model.schedule.JobScheduleType getJobScheduleType() {
        return jobScheduleType;
    }

    public java.lang.Object getMetadata() {
        return metadata;
    }

    public void setCreateExecutionLog(boolean arg0) {
        this.createExecutionLog = arg0;
    }

    public void setJobScheduleType(com.zalvevio.client.thin.model.schedule.JobScheduleType arg0) {
        this.jobScheduleType = arg0;
    }
}
