/*
 * Describes one file-system persistence model: its path, its identifier, and four independent
 * flags for read, write, enabled and permissions. It is serializable for Java and GWT RPC. It only
 * holds values and does not check that the path exists or that the flags agree with each other.
 */
package com.zalvevio.client.thin.model.admin.configuration.system;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class FileSystemPersistenceModelConf implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String pathName;
    private String persistenceModelId;
    /**
     * All four booleans default to false, so a conf built by either constructor starts disabled,
     * with no read or write access.
     */
    private boolean canRead;
    private boolean canWrite;
    private boolean enabled;
    private boolean permissionsEnabled;

    public FileSystemPersistenceModelConf() {
    }

    /**
     * Sets only the path; the identifier stays null and every flag stays false.
     */
    public FileSystemPersistenceModelConf(String pathName) {
        this.pathName = pathName;
    }

    public String getPathName() {
        return pathName;
    }

    public String getPersistenceModelId() {
        return persistenceModelId;
    }

    public boolean isCanRead() {
        return canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPermissionsEnabled() {
        return permissionsEnabled;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public void setPermissionsEnabled(boolean permissionsEnabled) {
        this.permissionsEnabled = permissionsEnabled;
    }

    public void setPersistenceModelId(String persistenceModelId) {
        this.persistenceModelId = persistenceModelId;
    }
}
