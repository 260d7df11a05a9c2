/*
 * Fits the generic SqlDriver to H2 databases addressed by file path: host and port are ignored,
 * and single-row selects use LIMIT 1.
 */
package com.zalvevio.sql_db_api.h2;

import com.zalvevio.sql_db_api.SqlDriver;

public class H2SqlDriver extends SqlDriver {

    public static final String H2 = "H2";
    private static String localPathPrefix = "~";

    public H2SqlDriver() {
        super("org.h2.Driver", H2);
    }

    public boolean isThisType(String name) {
        return name.equalsIgnoreCase(H2);
    }

    public String getUniqueSelect(String attribute, String table, String whereClause) {
        String select = "SELECT " + attribute + " FROM " + table +
                " WHERE " + whereClause;
        return select + " LIMIT 1";
    }

    public String getUrl(String host, String port, String dbName) {
        String server = dbName;
        // A name with no slash goes under the "~" prefix, so "test" becomes "jdbc:h2:~/test",
        // while "data/test" becomes "jdbc:h2:data/test".
        if (!server.contains("/")){
            server = localPathPrefix + "/" + dbName;
        }
        return getUrlPrefix() + server;
    }

    /**
     * Zero because getUrl builds no port into the URL.
     */
    public int getDefaultPort() {
        return 0;
    }

    public String getBlobType() {
        return "blob";
    }

    @Override
    public String getShortDbName(String dbName) {
        if (dbName == null) {
            return null;
        }
        int index = dbName.lastIndexOf('/');
        // A trailing slash keeps the whole name, so "a/b/" is returned unchanged while "a/b" gives
        // "b".
        if (index != -1 && index != dbName.length() - 1) {
            dbName = dbName.substring(index + 1);
        }
        return dbName;
    }

    @Override
    protected String getUrlPrefix() {
        return "jdbc:h2:";
    }

}
