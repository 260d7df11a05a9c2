package com.zalvevio.grid.model;

import java.io.Serializable;

/**
 * A job submitted to a grid system: the id the grid system gave it, and the grid it runs on.
 */
public class GridJobId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String jobId;
    private final GridId gridId;

    public GridJobId(String jobId, GridId gridId) {
        this.jobId = jobId;
        this.gridId = gridId;
    }

    public String getJobId() {
        return jobId;
    }

    public GridId getGridId() {
        return gridId;
    }

    @Override
    public String toString() {
        return jobId;
    }
}
