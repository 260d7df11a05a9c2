package com.zalvevio.client.thin.model.log;

public class LogDBTable implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TABLE_NAME_BASE = "LOG";
    private static String tableNameSuffix = "";

    public LogDBTable() {
    }

    public static String getTableName() {
        return TABLE_NAME_BASE + tableNameSuffix;
    }

    public static void setTableNameSuffix(java.lang.String suffix) {
        tableNameSuffix = suffix == null ? "" : suffix;
    }
}
