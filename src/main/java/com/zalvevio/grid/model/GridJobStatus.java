package com.zalvevio.grid.model;

import java.io.Serializable;

/**
 * The state of a grid job as the grid system reports it, and, once the job has finished, how it
 * ended.
 */
public class GridJobStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The job states of DRMAA, and TIMEOUT when the grid system did not answer in time.
     */
    public enum JobStatus {
        UNDETERMINED("status cannot be determined"),
        QUEUED_ACTIVE("queued and active"),
        SYSTEM_ON_HOLD("queued and in system hold"),
        USER_ON_HOLD("queued and in user hold"),
        USER_SYSTEM_ON_HOLD("queued and in user and system hold"),
        RUNNING("running"),
        SYSTEM_SUSPENDED("suspended by the system"),
        USER_SUSPENDED("suspended by the user"),
        USER_SYSTEM_SUSPENDED("suspended by the user and the system"),
        DONE("finished normally"),
        FAILED("finished, but failed"),
        TIMEOUT("no answer from the grid system in time");

        public final String description;

        JobStatus(String description) {
            this.description = description;
        }
    }

    private final JobStatus jobStatus;
    private final GridJobInfo jobInfo;

    public GridJobStatus(JobStatus jobStatus) {
        this(jobStatus, null);
    }

    public GridJobStatus(JobStatus jobStatus, GridJobInfo jobInfo) {
        this.jobStatus = jobStatus;
        this.jobInfo = jobInfo;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    /**
     * Null until the job has finished (DONE or FAILED).
     */
    public GridJobInfo getJobInfo() {
        return jobInfo;
    }
}
