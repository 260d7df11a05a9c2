/*
 * Builds the log table name from a fixed base plus a suffix kept in static state, so every caller
 * in the runtime sees one name.
 */
package com.zalvevio.client.thin.model.log;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class LogDBTable implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME_BASE = "LOG";
    private static String tableNameSuffix = "";

    public LogDBTable() {
    }

    public static String getTableName() {
        return TABLE_NAME_BASE + tableNameSuffix;
    }

    public static void setTableNameSuffix(String suffix) {
        // Null becomes an empty suffix; for example, a suffix of "_X" yields "LOG_X".
        tableNameSuffix = suffix == null ? "" : suffix;
    }
}
