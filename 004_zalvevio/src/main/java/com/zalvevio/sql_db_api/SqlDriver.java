package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.sql_db_api.h2.H2SqlDriver;
import com.zalvevio.sql_db_api.mysql.MySqlDriver;
import com.zalvevio.sql_db_api.oracle.OracleSqlDriver;
import com.zalvevio.sql_db_api.oracle.OracleThinStyleServiceNameSqlDriver;
import com.zalvevio.sql_db_api.postgresql.PostgreSqlDriver;
import com.zalvevio.sql_db_api.sqlserver.SqlServerDriver;

public abstract class SqlDriver {

    protected String driverPath;
    private String name;
    private boolean available = false;

    // Use these instances to refer to supported SQL drivers.
    public static final SqlDriver MYSQL = new MySqlDriver();
    public static final SqlDriver POSTGRESQL = new PostgreSqlDriver();
    public static final SqlDriver ORACLESQL = new OracleSqlDriver();
    public static final SqlDriver ORACLETHINSTYLESQL = new OracleThinStyleServiceNameSqlDriver();
    public static final SqlDriver SQLSERVERSQL = new SqlServerDriver();
    public static final SqlDriver H2SQL = new H2SqlDriver();

    /**
     * Determines the appropriate SqlDriver implementation from the provided URL.
     *
     * @param url of database
     * @return A SqlDriver implementation that can communicate with the specified database. Use this instance to get a URL to the database.
     */
    public static SqlDriver createDriver(String url) {
        if (MYSQL.isThisType(url)) {
            return MYSQL;
        }
        if (POSTGRESQL.isThisType(url)) {
            return POSTGRESQL;
        }
        if (ORACLESQL.isThisType(url)) {
            return ORACLESQL;
        }
        if (ORACLETHINSTYLESQL.isThisType(url)) {
            return ORACLETHINSTYLESQL;
        }
        if (SQLSERVERSQL.isThisType(url)) {
            return SQLSERVERSQL;
        }
        if (H2SQL.isThisType(url)) {
            return H2SQL;
        }
        throw new IllegalArgumentException("Database driver " + url + " is unknown.");
    }

    public abstract String getBlobType();

    /**
     * @param driverClassName fully qualified name of the driver class
     * @param name Formal name of the driver
     * @see #getName()
     */
    public SqlDriver(String driverClassName, String name) {
        driverPath = driverClassName;
        this.name = name;
        try {
            Class.forName(driverPath, false, Thread.currentThread().getContextClassLoader());

            available = true;
        } catch (ClassNotFoundException e) {
            available = false;
        }
        ClcLogger.Persistence.info("SQL Driver for " + name + " available: " + available);
    }

    /**
     * Checks whether a given url is on the correct form for this driver
     *
     * @param url a SQL database URI
     * @return True if the url belongs to this driver
     */
    public abstract boolean isThisType(String url);

    /**
     * Gets the sql for trying to uniquely select an entry in a table. The unique selection may fail e.g. due to primary key violations.
     *
     * @param cols String with column names separated by ',' (comma)
     * @param table Table name
     * @param keyOrUnique Either "KEY" or "UNIQUE" (or any valid SQL syntax)
     * @return An SQL query
     */
    public abstract String getUniqueSelect(String cols, String table, String keyOrUnique);

    /**
     * Gets the URL for this database.
     *
     * @param hostname Name of host (as a String)
     * @param port Port (as a String)
     * @param dbName Name of database (as a String)
     * @return A database URI
     */
    public abstract String getUrl(String hostname, String port, String dbName);

    /**
     * Gets the correct Url for the database from which this driver was acquired, adding the URL prefix of this driver if it is missing.
     *
     * @param url A database connection URL
     * @return A URL that is valid given this driver
     */
    public String getUrl(String url) {
        if (url.startsWith(getUrlPrefix())) {
            return url;
        } else {
            return getUrlPrefix() + url;
        }
    }

    /**
     * Will be called with a database address of the form hostname:port/dbName. This method may be used to specialize that address in case we have several databases running on the same host/port etc.
     *
     * @param dbName some kind of database address
     * @return the address to use to connect to the db
     */
    public String getShortDbName(String dbName) {
        return dbName;
    }

    /**
     * Loads the driver.
     *
     * @throws java.lang.ClassNotFoundException If the driver can not be loaded, this exception is thrown.
     */
    public void loadDriver() throws ClassNotFoundException {
        Class.forName(driverPath);
    }

    /**
     * Gets the fully qualified name of the driver.
     *
     * @return fully qualified name
     */
    public String getDriver() {
        return driverPath;
    }

    /**
     * Gets the recognizable name of the driver.
     *
     * @return formal name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets a printable rep. of the driver.
     *
     * @return a printable rep. of the driver as a String
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Removes single quotes and NUL characters from the string
     *
     * @param str A String
     * @return The cleaned String, or an empty String for null or empty input
     */
    public String getEscapedString(String str) {
        if (StringTools.isEmptyOrNull(str)) {
            return "";
        }
        return str.replaceAll("'", "").replaceAll("\\u0000", "");
    }

    /**
     * Gets the default port for the db
     *
     * @return The default port for this database
     */
    public abstract int getDefaultPort();

    /**
     * Checks if the driver class could be found when this driver was created.
     *
     * @return true if the driver is available
     */
    public boolean isAvailable() {
        return available;
    }

    protected abstract String getUrlPrefix();
}
