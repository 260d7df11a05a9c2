/*
 * Bundles how a job is scheduled, as a JobScheduleType, with a Metadata map and a flag for whether
 * an execution log is created.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class JobScheduleManifest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private JobScheduleType jobScheduleType;
    /**
     * Starts as an empty Metadata so getMetadata().getMetadataMap() can be used at once;
     * jobScheduleType starts null and createExecutionLog false until set.
     */
    private Metadata metadata = new Metadata();
    private boolean createExecutionLog;

    public JobScheduleManifest() {
    }

    public JobScheduleType getJobScheduleType() {
        return jobScheduleType;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public boolean isCreateExecutionLog() {
        return createExecutionLog;
    }

    public void setCreateExecutionLog(boolean createExecutionLog) {
        this.createExecutionLog = createExecutionLog;
    }

    public void setJobScheduleType(JobScheduleType jobScheduleType) {
        this.jobScheduleType = jobScheduleType;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
