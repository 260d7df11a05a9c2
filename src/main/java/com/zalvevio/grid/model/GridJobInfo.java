package com.zalvevio.grid.model;

import java.io.Serializable;

/**
 * How a finished grid job ended: normally with an exit status, by a signal, or aborted before it
 * ran.
 */
public class GridJobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String jobId;
    private final boolean exited;
    private final int exitStatus;
    private final boolean signaled;
    private final String terminatingSignal;
    private final boolean aborted;

    public GridJobInfo(String jobId, boolean exited, int exitStatus, boolean signaled, String terminatingSignal, boolean aborted) {
        this.jobId = jobId;
        this.exited = exited;
        this.exitStatus = exitStatus;
        this.signaled = signaled;
        this.terminatingSignal = terminatingSignal;
        this.aborted = aborted;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isExited() {
        return exited;
    }

    /**
     * Meaningful only when {@link #isExited()} is true.
     */
    public int getExitStatus() {
        return exitStatus;
    }

    public boolean isSignaled() {
        return signaled;
    }

    /**
     * Meaningful only when {@link #isSignaled()} is true.
     */
    public String getTerminatingSignal() {
        return terminatingSignal;
    }

    public boolean isAborted() {
        return aborted;
    }
}
