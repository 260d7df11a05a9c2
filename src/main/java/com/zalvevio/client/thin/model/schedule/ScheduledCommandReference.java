/*
 * Names a scheduled command by its schedule id and carries its JobScheduleManifest, whereas
 * ScheduledCommand carries the command reference and intervals.
 */
package com.zalvevio.client.thin.model.schedule;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ScheduledCommandReference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are null until their setters run, as no constructor takes them.
     */
    private JobScheduleManifest jobScheduleManifest;
    private String scheduleId;

    public ScheduledCommandReference() {
    }

    public JobScheduleManifest getJobScheduleManifest() {
        return jobScheduleManifest;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setJobScheduleManifest(JobScheduleManifest jobScheduleManifest) {
        this.jobScheduleManifest = jobScheduleManifest;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
