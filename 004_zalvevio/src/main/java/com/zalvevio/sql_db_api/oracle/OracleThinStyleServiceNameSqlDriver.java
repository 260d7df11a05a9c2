/*
 * Oracle variant named "Oracle Service" that builds a //host:port/database URL; everything else is
 * inherited.
 */
package com.zalvevio.sql_db_api.oracle;

public class OracleThinStyleServiceNameSqlDriver extends OracleSqlDriver {

  public OracleThinStyleServiceNameSqlDriver() {
    super("Oracle Service");
  }

  public boolean isThisType(String name) {
    return name.equalsIgnoreCase("Oracle Service");
  }

  public String getUrl(String host, String port, String database) {
    return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + database;
  }
}
