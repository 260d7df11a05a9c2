package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

public class GridPreset implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String drmaaNativeLibPath;
    private java.lang.String gridExecuteablePath;
    private boolean gridMode;
    private java.lang.String gridSharedWorkDir;
    private java.lang.Object gridType;
    private java.lang.String jobCategory;
    private java.lang.String memoryLimit;
    private java.lang.String nativeSpecification;
    private String presetName;
    private java.lang.Object sharedNativeSpecification;

    public GridPreset() {
    }

    public java.lang.String getDrmaaNativeLibPath() {
        return drmaaNativeLibPath;
    }

    public java.lang.String getGridExecuteablePath() {
        return gridExecuteablePath;
    }

    public boolean getGridMode() {
        return gridMode;
    }

    public java.lang.String getGridSharedWorkDir() {
        return gridSharedWorkDir;
    }

    public com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridType getGridType() {
        return (com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridType) gridType;
    }

    public java.lang.String getJobCategory() {
        return jobCategory;
    }

    public java.lang.String getMemoryLimit() {
        return memoryLimit;
    }

    public java.lang.String getNativeSpecification() {
        return nativeSpecification;
    }

    public String getPresetName() {
        return presetName;
    }

    public java.lang.Object getSharedNativeSpecification() {
        return sharedNativeSpecification;
    }

    public void setDrmaaNativeLibPath(java.lang.String arg0) {
        this.drmaaNativeLibPath = arg0;
    }

    public void setGridExecuteablePath(java.lang.String arg0) {
        this.gridExecuteablePath = arg0;
    }

    public void setGridSharedWorkDir(java.lang.String arg0) {
        this.gridSharedWorkDir = arg0;
    }

    public void setGridType(java.lang.Object arg0) {
        this.gridType = arg0;
    }

    public void setJobCategory(java.lang.String arg0) {
        this.jobCategory = arg0;
    }

    public void setNativeSpecification(java.lang.String arg0) {
        this.nativeSpecification = arg0;
    }

    public void setPresetName(java.lang.String arg0) {
        this.presetName = arg0;
    }
}
