/*
 * Connection settings for one SQL persistence model. It has the same fields as the SimpleDB conf,
 * plus a connection string and a useConnectionString flag, and is serializable for Java and GWT
 * RPC. Values are stored without validation. The connection string and the separate host, port and
 * database fields are all kept, whatever the flag says.
 */
package com.zalvevio.client.thin.model.admin.configuration.system;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class SqlPersistenceModelConf implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored alongside host, port and databaseName rather than replacing them.
     */
    private String connectionString;
    private String databaseName;
    private String driver;
    private String[] drivers;
    private String host;
    private String password;
    private String persistenceModelId;
    /**
     * The port is a String, so non-numeric ports are accepted here.
     */
    private String port;
    /**
     * An index into drivers, zero after construction and never checked against the array.
     */
    private int selectedDriver;
    /**
     * False by default, so a new conf starts with the flag off.
     */
    private boolean useConnectionString;
    private String username;
    private boolean enabled;

    public SqlPersistenceModelConf() {
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDriver() {
        return driver;
    }

    public String[] getDrivers() {
        return drivers;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getPersistenceModelId() {
        return persistenceModelId;
    }

    public String getPort() {
        return port;
    }

    public int getSelectedDriver() {
        return selectedDriver;
    }

    /**
     * Uses a get prefix although it returns a primitive boolean, unlike isEnabled.
     */
    public boolean getUseConnectionString() {
        return useConnectionString;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setDrivers(String[] drivers) {
        this.drivers = drivers;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Unboxes its argument, so null throws NullPointerException; the boolean overload takes plain
     * values.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPersistenceModelId(String persistenceModelId) {
        this.persistenceModelId = persistenceModelId;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setSelectedDriver(int selectedDriver) {
        this.selectedDriver = selectedDriver;
    }

    public void setUseConnectionString(boolean useConnectionString) {
        this.useConnectionString = useConnectionString;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
