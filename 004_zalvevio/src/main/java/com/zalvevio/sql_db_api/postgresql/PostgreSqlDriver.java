/*
 * Supplies PostgreSQL pieces to SqlDriver: the driver class, the "PostgreSql" type name matched
 * case-insensitively, LIMIT 1 selects, port 5432 and bytea for binary columns.
 */
package com.zalvevio.sql_db_api.postgresql;

import com.zalvevio.sql_db_api.SqlDriver;

public class PostgreSqlDriver extends SqlDriver {

  public PostgreSqlDriver() {
    super("org.postgresql.Driver", "PostgreSql");
  }

  public boolean isThisType(String name) {
    return name.equalsIgnoreCase("PostgreSql");
  }

  public String getUniqueSelect(String attribute, String table, String whereClause) {

    String select = "SELECT " + attribute + " FROM " + table +
        " WHERE " + whereClause;

    return select + " LIMIT 1";
  }

  public String getUrl(String host, String port, String database) {
    return getUrlPrefix() + host + ":" + port + "/" + database;
  }

  public int getDefaultPort() {
    return 5432;
  }

  public String getBlobType() {
    return "bytea";
  }

  @Override
  protected String getUrlPrefix() {
    return "jdbc:postgresql://";
  }
}
