package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.sql_db_api.h2.H2SqlDriver;
import com.zalvevio.sql_db_api.mysql.MySqlDriver;
import com.zalvevio.sql_db_api.oracle.OracleSqlDriver;
import com.zalvevio.sql_db_api.oracle.OracleThinStyleServiceNameSqlDriver;
import com.zalvevio.sql_db_api.postgresql.PostgreSqlDriver;
import com.zalvevio.sql_db_api.sqlserver.SqlServerDriver;

public abstract class SqlDriver {

    /**
     * Used to check if there is a db driver for a specific type of database
     */
    public abstract boolean isThisType(String url);

    /**
     * @return A string that contains a SQL statement that returns a unique ID
     */
    public abstract String getUniqueSelect(String string, String string2, String string3);

    /**
     * Creates the correct SQL driver for a URL
     * 
     * @return a driver of the correct type
     */
    public static SqlDriver createDriver(String url) {

        if (MYSQL.isThisType(url))
            return MYSQL;

        if (POSTGRESQL.isThisType(url))
            return POSTGRESQL;

        if (ORACLESQL.isThisType(url))
            return ORACLESQL;

        if (ORACLETHINSTYLESQL.isThisType(url))
            return ORACLETHINSTYLESQL;

        if (SQLSERVERSQL.isThisType(url))
            return SQLSERVERSQL;

        if (H2SQL.isThisType(url))
            return H2SQL;

        throw new IllegalArgumentException(STRINGS[1] + url + STRINGS[0]);
    }

    /**
     * Returns the type of the BLOB as a String
     * 
     * @return The type of the BLOB as a String
     */
    public abstract String getBlobType();

    /**
     * Creates a new SqlDriver
     * 
     * @param driverPath
     *            the path of the driver to create
     * @param driverName
     *            the name of the driver
     */
    public SqlDriver(String driverPath, String driverName) {
        this.driverPath = driverPath;
        this.driverName = driverName;
    }

    /**
     * Loads the driver class by its name using Class.forName().
     * 
     * @throws ClassNotFoundException
     */
    public void loadDriver() throws ClassNotFoundException {
        Class.forName(driverPath);
    }

    /**
     * Returns the path to the driver
     * 
     * @return the path to the driver
     */
    public String getDriver() {
        return driverPath;
    }

    /**
     * Returns url generated from the parameters.
     * 
     * @return url generated from the parameters.
     */
    public abstract String getUrl(String serverName, String port, String dbName);

    /**
     * Returns the default port of the database
     * 
     * @return the default port of the database
     */
    public abstract int getDefaultPort();

    /**
     * Returns the name of the driver
     * 
     * @return the name of the driver
     */
    public String getName() {
        return driverName;
    }

    /**
     * Returns the name of the driver
     * 
     * @return the name of the driver
     */
    @Override
    public String toString() {
        return driverName;
    }

    /**
     * Returns the a string that is escaped correctly so it can be used to access the database
     * 
     * @param s
     *            the string to be escaped
     * @return the a string that is escaped correctly so it can be used to access the database
     */
    public String getEscapedString(String s) {
        String res = StringTools.isEmptyOrNull(s) ? EMTPYSTRING : s.replaceAll(EMTPYSTRING, EMTPYSTRING)
                .replaceAll(STRINGS[2], EMTPYSTRING);
        return res;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 93;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    protected String driverPath;
    private String driverName;
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };
    public static final SqlDriver MYSQL = new MySqlDriver();
    public static final SqlDriver POSTGRESQL = new PostgreSqlDriver();
    public static final SqlDriver ORACLESQL = new OracleSqlDriver();
    public static final SqlDriver ORACLETHINSTYLESQL = new OracleThinStyleServiceNameSqlDriver();
    public static final SqlDriver SQLSERVERSQL = new SqlServerDriver();
    public static final SqlDriver H2SQL = new H2SqlDriver();

    private static final String EMTPYSTRING = "";

}
