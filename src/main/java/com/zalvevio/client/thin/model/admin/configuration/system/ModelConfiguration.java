/*
 * Groups persistence model settings: arrays of file-system, SimpleDB and SQL model confs, plus the
 * driver names for each database kind. All five arrays are null after the constructor, so readers
 * must handle null as well as empty arrays.
 */
package com.zalvevio.client.thin.model.admin.configuration.system;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ModelConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getters return these arrays themselves, not copies, so writing into a returned array
     * changes this object.
     */
    private FileSystemPersistenceModelConf[] fileSystemPersistenceModels;
    private SimpleDBPersistenceModelConf[] simpleDbParameters;
    private SqlPersistenceModelConf[] sqlDbParameters;
    /**
     * These driver name lists are kept apart from the per-model confs, which hold their own
     * drivers array and selectedDriver index; nothing here keeps the two in step.
     */
    private String[] supportedSimpleDbDrivers;
    private String[] supportedSqlDrivers;

    public ModelConfiguration() {
    }

    public FileSystemPersistenceModelConf[] getFileSystemPersistenceModels() {
        return fileSystemPersistenceModels;
    }

    public SimpleDBPersistenceModelConf[] getSimpleDbParameters() {
        return simpleDbParameters;
    }

    public SqlPersistenceModelConf[] getSqlDbParameters() {
        return sqlDbParameters;
    }

    public String[] getSupportedSimpleDbDrivers() {
        return supportedSimpleDbDrivers;
    }

    public String[] getSupportedSqlDrivers() {
        return supportedSqlDrivers;
    }

    public void setFileSystemPersistenceModels(FileSystemPersistenceModelConf[] fileSystemPersistenceModels) {
        this.fileSystemPersistenceModels = fileSystemPersistenceModels;
    }

    public void setSimpleDbParameters(SimpleDBPersistenceModelConf[] simpleDbParameters) {
        this.simpleDbParameters = simpleDbParameters;
    }

    public void setSqlDbParameters(SqlPersistenceModelConf[] sqlDbParameters) {
        this.sqlDbParameters = sqlDbParameters;
    }

    public void setSupportedSimpleDbDrivers(String[] supportedSimpleDbDrivers) {
        this.supportedSimpleDbDrivers = supportedSimpleDbDrivers;
    }

    public void setSupportedSqlDrivers(String[] supportedSqlDrivers) {
        this.supportedSqlDrivers = supportedSqlDrivers;
    }
}
