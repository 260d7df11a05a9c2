/*
 * Holds the settings for submitting one grid job as mutable properties. It is built empty with the
 * no-argument constructor and filled through setters, so each field stays null until it is set. It
 * is Serializable and carries only strings and a GridId, which is Serializable as well.
 */
package com.zalvevio.grid.model;

import java.io.Serializable;

/**
 * Everything the grid agent needs to submit one job: the grid to use, the executable and its
 * working directories, and the job's name, category, memory limit and native specification.
 */
public class GridJobPreset implements Serializable {

    /**
     * Fixing the version keeps serialized presets readable after compatible changes to the fields,
     * such as adding one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Names both the grid type and the DRMAA library the job goes through.
     */
    private GridId gridId;
    private String jobName;
    private String jobCategory;
    private String gridExecutablePath;
    private String gridSharedWorkDir;
    private String gridWorkDir;
    /**
     * Kept as a string; no unit or format is checked here.
     */
    private String memoryLimit;
    private String nativeSpecification;

    public GridJobPreset() {
    }

    public GridId getGridId() {
        return gridId;
    }

    public void setGridId(GridId gridId) {
        this.gridId = gridId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobCategory() {
        return jobCategory;
    }

    public void setJobCategory(String jobCategory) {
        this.jobCategory = jobCategory;
    }

    public String getGridExecutablePath() {
        return gridExecutablePath;
    }

    public void setGridExecutablePath(String gridExecutablePath) {
        this.gridExecutablePath = gridExecutablePath;
    }

    public String getGridSharedWorkDir() {
        return gridSharedWorkDir;
    }

    public void setGridSharedWorkDir(String gridSharedWorkDir) {
        this.gridSharedWorkDir = gridSharedWorkDir;
    }

    public String getGridWorkDir() {
        return gridWorkDir;
    }

    public void setGridWorkDir(String gridWorkDir) {
        this.gridWorkDir = gridWorkDir;
    }

    public String getMemoryLimit() {
        return memoryLimit;
    }

    public void setMemoryLimit(String memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public String getNativeSpecification() {
        return nativeSpecification;
    }

    public void setNativeSpecification(String nativeSpecification) {
        this.nativeSpecification = nativeSpecification;
    }
}
