package com.zalvevio.sql_db_api.oracle;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.sql_db_api.SqlDriver;

public class OracleSqlDriver extends SqlDriver {

  public OracleSqlDriver() {
    super("oracle.jdbc.driver.OracleDriver", "Oracle");
  }

  protected OracleSqlDriver(String name) {
    super("oracle.jdbc.driver.OracleDriver", name);
  }

  public boolean isThisType(String name) {
    return name.equalsIgnoreCase("Oracle");
  }

  public String getUniqueSelect(String attribute, String table, String whereClause) {

    String select = "SELECT " + attribute + " FROM " + table +
        " WHERE " + whereClause;
    
    return "SELECT " + attribute + " FROM (" +
        select + ") WHERE rownum=1";
  }

  public String getUrl(String host, String port, String database) {
    return getUrlPrefix() + host + ":" + port + ":" + database;
  }

  public String getEscapedString(String value) {
    if (StringTools.isEmptyOrNull(value)) {
      return "";
    }
    value = value.replaceAll("'", "''");
    value = value.replaceAll("\\u0000", "");
    return value;
  }

  public int getDefaultPort() {
    return 1521;
  }

  public String getBlobType() {
    return "blob";
  }

  @Override
  protected String getUrlPrefix() {
    return "jdbc:oracle:thin:@";
  }
}
