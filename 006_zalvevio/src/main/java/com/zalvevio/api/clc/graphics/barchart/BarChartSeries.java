package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.graphics.barchart.value.BarChartValue;

public interface BarChartSeries {

  /**
   * Get the name of the series
   *
   * @return Name of series
   */
  String getName();

  /**
   * Get an object that should be used as key for coloring a series. This is used to get consistent colors across two charts for the same series.
   *
   * @return Series key for coloring
   */
  default String getKeyForColoring() {
    // Series with the same name share a colour key unless this is overridden.
    return getName();
  }

  /**
   * Get the value associated with the domain item with the given index
   *
   * @param domainItemIndex Index of domain item
   * @return Value (null if no value associated)
   * @throws IndexOutOfBoundsException If the given index is out of range
   */
  BarChartValue getValue(int domainItemIndex) throws IndexOutOfBoundsException;

  /**
   * Get the group for the series. Groups will be ordered by the first appearance. This order must be consistent across all series.
   *
   * @return Group or null if not in a group
   */
  default BarChartSeriesGroup getGroup() {
    // A null group keeps the series out of group lists and markers. When colouring by group, it
    // also keeps the series out of the chart.
    return null;
  }

  int hashCode();

  boolean equals(Object obj);
}
