/*
 * Holds groups of column filter factories, one inner list per group, together with a text
 * description.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import java.util.ArrayList;
import java.util.List;

public class FilterList {

  private List<List<ColumnFilterFactory>> columnFilter;
  private String description;

  public  FilterList(List<List<ColumnFilterFactory>> columnFilter, String description) {
    this.columnFilter = columnFilter;
    this.description = description;
  }

  public FilterList() {
    // The default holds no groups and an empty description.
    this.columnFilter = new ArrayList<List<ColumnFilterFactory>>();
    this.description = "";
  }

  /**
   * Adds the given list itself as one group, so later changes to that list show here.
   */
  public void add(ArrayList<ColumnFilterFactory> columnFilterList) {
    columnFilter.add(columnFilterList);
  }

  /**
   * Returns the live outer list, not a copy.
   */
  public synchronized List<List<ColumnFilterFactory>> getColumnFilter() {
    return columnFilter;
  }

  public synchronized String getDescription() {
    return description;
  }

  public synchronized void setDescription(String description) {
    this.description = description;
  }
}
