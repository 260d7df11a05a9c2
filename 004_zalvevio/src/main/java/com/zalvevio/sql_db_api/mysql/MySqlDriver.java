/*
 * Supplies MySQL pieces to SqlDriver: the driver class, the "MySql" type name matched
 * case-insensitively, LIMIT 1 selects, port 3306 and longblob.
 */
package com.zalvevio.sql_db_api.mysql;

import com.zalvevio.sql_db_api.SqlDriver;

public class MySqlDriver extends SqlDriver {

  public MySqlDriver() {
    super("com.mysql.jdbc.Driver", "MySql");
  }

  public boolean isThisType(String name) {
    return name.equalsIgnoreCase("MySql");
  }

  public String getUniqueSelect(String attribute, String table, String whereClause) {

    String select = "SELECT " + attribute + " FROM " + table +
        " WHERE " + whereClause;

    return select + " LIMIT 1";
  }

  public String getUrl(String host, String port, String database) {
    return getUrlPrefix() + host + ":" + port + "/" + database + "?emulateLocators=true&relaxAutoCommit=true";
  }

  public int getDefaultPort() {
    return 3306;
  }

  public String getBlobType() {
    return "longblob";
  }

  @Override
  protected String getUrlPrefix() {
    return "jdbc:mysql://";
  }
}
