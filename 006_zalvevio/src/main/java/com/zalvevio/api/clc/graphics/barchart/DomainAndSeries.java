/*
 * Value key pairing a domain item index with a series index. It lets
 * BarChartSeriesHorizontalLayout find a stored x range with a freshly built key, and equality and
 * hashCode both use exactly these two ints.
 */
package com.zalvevio.api.clc.graphics.barchart;

import java.util.Objects;

class DomainAndSeries {

  private final int domainItemIndex;
  private final int seriesIndex;

  public DomainAndSeries(int domainItemIndex, int seriesIndex) {
    this.domainItemIndex = domainItemIndex;
    this.seriesIndex = seriesIndex;
  }

  @Override
  public int hashCode() {
    return Objects.hash(domainItemIndex, seriesIndex);
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof DomainAndSeries) {
      DomainAndSeries that = (DomainAndSeries) obj;
      return this.domainItemIndex == that.domainItemIndex && this.seriesIndex == that.seriesIndex;
    }
    return false;
  }

  @Override
  public String toString() {
    return "(" + domainItemIndex + "," + seriesIndex + ")";
  }
}
