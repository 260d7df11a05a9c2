/*
 * Groups the per-column data of one element and reports whether any column holds at least one
 * finite number. The check stops at the first column that has one.
 */
package com.zalvevio.api.clc.report.combine.transpose;

import java.util.Collections;
import java.util.List;

public class TransposedElementData {

  /**
   * Shared instance with no columns. Its hasAnyProperNumericValues returns false, and getForColumn
   * throws IndexOutOfBoundsException for every index.
   */
  public static final TransposedElementData EMPTY = new TransposedElementData(Collections.<TransposedColumnData>emptyList());

  private final List<? extends TransposedColumnData> perColumn;

  public TransposedElementData(List<? extends TransposedColumnData> perColumn) {
    this.perColumn = perColumn;
  }

  public List<? extends TransposedColumnData> getPerColumn() {
    return perColumn;
  }

  /**
   * Indexes straight into the list, so an index outside 0 to size-1 throws.
   */
  public TransposedColumnData getForColumn(int columnIndex) {
    return perColumn.get(columnIndex);
  }

  public boolean hasAnyProperNumericValues() {
    for(TransposedColumnData data : perColumn){
      if(data.hasAnyProperNumericValues()){
        return true;
      }
    }
    return false;
  }

}
