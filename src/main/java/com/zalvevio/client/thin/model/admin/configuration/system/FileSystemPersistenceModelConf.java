package com.zalvevio.client.thin.model.admin.configuration.system;

public class FileSystemPersistenceModelConf implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object pathName;
    private java.lang.String persistenceModelId;
    private boolean canRead;
    private boolean enabled;
    private boolean permissionsEnabled;
    private boolean canWrite;

    public FileSystemPersistenceModelConf() {
    }

    public FileSystemPersistenceModelConf(java.lang.String arg0) {
        this.persistenceModelId = arg0;
    }

    public java.lang.String getPathName() {
        return (java.lang.String) pathName;
    }

    public java.lang.String getPersistenceModelId() {
        return persistenceModelId;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPermissionsEnabled() {
        return permissionsEnabled;
    }

    public void setCanRead(boolean arg0) {
        this.canRead = arg0;
    }

    public void setCanWrite(boolean arg0) {
        this.canWrite = arg0;
    }

    public void setEnabled(boolean arg0) {
        this.enabled = arg0;
    }

    public void setPathName(java.lang.Object arg0) {
        this.pathName = arg0;
    }

    public void setPermissionsEnabled(boolean arg0) {
        this.permissionsEnabled = arg0;
    }

    public void setPersistenceModelId(java.lang.String arg0) {
        this.persistenceModelId = arg0;
    }
}
