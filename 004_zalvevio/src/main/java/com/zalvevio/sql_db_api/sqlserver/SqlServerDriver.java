/*
 * Supplies SQL Server pieces to SqlDriver: the driver class, the "SqlServer" type name matched
 * case-insensitively, port 2110 and varbinary(MAX).
 */
package com.zalvevio.sql_db_api.sqlserver;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.sql_db_api.SqlDriver;

public class SqlServerDriver extends SqlDriver {

  public SqlServerDriver() {
    super("com.microsoft.sqlserver.jdbc.SQLServerDriver", "SqlServer");
  }

  public boolean isThisType(String name) {
    return name.equalsIgnoreCase("SqlServer");
  }

  public String getUniqueSelect(String attribute, String table, String whereClause) {
    // Rowcount 1 caps the query at one row, and resetting it to 0 stops later statements from
    // being capped.
    return "set rowcount 1; SELECT " + attribute + " FROM " + table + " WHERE " + whereClause + "; set rowcount 0";
  }

  public String getUrl(String host, String port, String database) {
    String url;
    if (StringTools.isEmptyOrNull(port)) {
      url = getUrlPrefix() + host + ";databaseName=" + database;
    } else {
      url = getUrlPrefix() + host + ":" + port + ";databaseName=" + database;
    }

    return url;
  }

  public int getDefaultPort() {
    return 2110;
  }

  public String getBlobType() {
    return "varbinary(MAX)";
  }

  @Override
  protected String getUrlPrefix() {
    return "jdbc:sqlserver://";
  }
}
