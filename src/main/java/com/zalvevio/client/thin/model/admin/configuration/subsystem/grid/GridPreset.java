/*
 * Holds one named set of grid settings: the grid type and mode, paths to the native library, the
 * executable and the shared work directory, a job category, a memory limit and two native
 * specification strings. Every field is a plain value with a getter and setter and is null until
 * set. Nothing here checks the fields or links them to each other, so any code that reads a preset
 * has to handle missing values. Instances travel through GWT RPC and Java serialization, for
 * example inside a GridConfiguration's preset list.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GridPreset implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String drmaaNativeLibPath;
    private String gridExecuteablePath;
    private GridMode gridMode;
    private String gridSharedWorkDir;
    private GridType gridType;
    private String jobCategory;
    /**
     * Kept as a String, so any unit or suffix is stored as given and not parsed here.
     */
    private String memoryLimit;
    /**
     * Stored as one free-form string, separate from sharedNativeSpecification; neither value is
     * merged into the other here.
     */
    private String nativeSpecification;
    /**
     * Null until set, and nothing here makes it unique among the presets of a GridConfiguration.
     */
    private String presetName;
    private String sharedNativeSpecification;

    public GridPreset() {
    }

    public String getDrmaaNativeLibPath() {
        return drmaaNativeLibPath;
    }

    public String getGridExecuteablePath() {
        return gridExecuteablePath;
    }

    public GridMode getGridMode() {
        return gridMode;
    }

    public String getGridSharedWorkDir() {
        return gridSharedWorkDir;
    }

    public GridType getGridType() {
        return gridType;
    }

    public String getJobCategory() {
        return jobCategory;
    }

    public String getMemoryLimit() {
        return memoryLimit;
    }

    public String getNativeSpecification() {
        return nativeSpecification;
    }

    public String getPresetName() {
        return presetName;
    }

    public String getSharedNativeSpecification() {
        return sharedNativeSpecification;
    }

    public void setDrmaaNativeLibPath(String drmaaNativeLibPath) {
        this.drmaaNativeLibPath = drmaaNativeLibPath;
    }

    public void setGridExecuteablePath(String gridExecuteablePath) {
        this.gridExecuteablePath = gridExecuteablePath;
    }

    public void setGridMode(GridMode gridMode) {
        this.gridMode = gridMode;
    }

    public void setGridSharedWorkDir(String gridSharedWorkDir) {
        this.gridSharedWorkDir = gridSharedWorkDir;
    }

    public void setGridType(GridType gridType) {
        this.gridType = gridType;
    }

    public void setJobCategory(String jobCategory) {
        this.jobCategory = jobCategory;
    }

    public void setMemoryLimit(String memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public void setNativeSpecification(String nativeSpecification) {
        this.nativeSpecification = nativeSpecification;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public void setSharedNativeSpecification(String sharedNativeSpecification) {
        this.sharedNativeSpecification = sharedNativeSpecification;
    }
}
