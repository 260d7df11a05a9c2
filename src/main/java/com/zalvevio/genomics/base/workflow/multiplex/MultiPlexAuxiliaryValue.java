package com.zalvevio.genomics.base.workflow.multiplex;

/**
 * The value of one auxiliary column of a demultiplexing row, with the name of its column.
 * Either part may be null.
 */
public class MultiPlexAuxiliaryValue {
  private final String columnName;
  private final String columnValue;

  public MultiPlexAuxiliaryValue(String columnName, String columnValue) {
    this.columnName = columnName;
    this.columnValue = columnValue;
  }

  public String getColumnName() {
    return columnName;
  }

  public String getColumnValue() {
    return columnValue;
  }

  @Override
  public String toString() {
    return columnName + "=" + columnValue;
  }
}
