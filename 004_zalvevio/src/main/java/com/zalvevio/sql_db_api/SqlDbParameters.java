package com.zalvevio.sql_db_api;

/**
 * Specifies parameters for connecting to a SQL database.
 */
public final class SqlDbParameters {

    private String host;
    private String port;
    private String username;
    private String password;
    private String driver;
    private String databaseName;
    private String connectionString = "";
    private boolean useConnectionString = false;

    /**
     * Constructs a new SqlDbParameters object without any properties set.
     */
    public SqlDbParameters() {
    }

    /**
     * Constructs a new SqlDbParameters object with the specified parameters.
     */
    public SqlDbParameters(String host, String port, String databaseName, String username, String password, String driver) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.driver = driver;
        this.databaseName = databaseName;
    }

    /**
     * Returns true if an SQL connection string is to be used instead of specifying the individual parameters
     */
    public boolean getUseConnectionString() {
        return useConnectionString;
    }

    /**
     * Set to true if an SQL connection string is to be used instead of specifying the individual parameters
     */
    public void setUseConnectionString(boolean value) {
        useConnectionString = value;
    }

    /**
     * The SQL connection string for connecting to the database (only valid for supported SQL Databases)
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * The SQL connection string for connecting to the database (only valid for supported SQL Databases)
     */
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * Returns the host name or IP address of the database server.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the host name or IP address of the database server.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Gets the port to connect to.
     *
     * @return Database port as a String
     */
    public String getPort() {
        return port;
    }

    /**
     * Sets the port to connect to.
     *
     * @param port Database port as a String
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Gets the user name to connect with.
     *
     * @return Name of database user
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the user name to connect with.
     *
     * @param username Name of database user
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets the password to connect with.
     *
     * @return Password as a String
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password to connect with.
     *
     * @param password String representation of password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the fully qualified name of the driver.
     *
     * @return Driver name as a String
     * @see SqlDriver
     */
    public String getDriver() {
        return driver;
    }

    /**
     * Sets the fully qualified name of the driver. See {@link #getDriver()} for more information.
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * Gets the name of the database to connect to.
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Sets the name of the database to connect to.
     */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }
}
