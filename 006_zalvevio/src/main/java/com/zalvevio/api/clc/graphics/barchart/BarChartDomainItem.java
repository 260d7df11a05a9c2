package com.zalvevio.api.clc.graphics.barchart;

public interface BarChartDomainItem {

  /**
   * The name of the item in the domain
   *
   * @return Item name
   */
  String getName();

  /**
   * Redeclared so implementors define equality; the compiler does not enforce it.
   */
  int hashCode();

  boolean equals(Object obj);
}
