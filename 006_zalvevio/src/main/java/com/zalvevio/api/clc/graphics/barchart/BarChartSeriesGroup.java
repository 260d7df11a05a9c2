package com.zalvevio.api.clc.graphics.barchart;

public interface BarChartSeriesGroup {

  /**
   * Get the name of the group
   *
   * @return Name of group
   */
  String getName();

  /**
   * Get the parent group if there is any
   *
   * @return Parent group (null if no parent)
   */
  default BarChartSeriesGroup getParentGroup() {
    return null;
  }

  /**
   * Get an object that should be used as key for coloring a group. This is used to get consistent colors across two charts for the same series, even though the group object itself is a different object.
   *
   * @return Group key for coloring
   */
  default String getKeyForColoring() {
    // Defaults to the name, so groups with equal names share a colour key.
    return getName();
  }

  /**
   * Groups are keys in hash maps and sets, so equal groups must have equal hash codes; equal
   * groups are merged into one.
   */
  int hashCode();

  boolean equals(Object obj);
}
