/*
 * Value key pairing a domain item index with a series group. Two keys are equal when the indices
 * match and the groups are equal by the group's own equals, and hashCode combines the same two
 * fields.
 */
package com.zalvevio.api.clc.graphics.barchart;

import java.util.Objects;

class DomainAndGroup {

  private final int domainItemIndex;
  private final BarChartSeriesGroup seriesGroup;

  public DomainAndGroup(int domainItemIndex, BarChartSeriesGroup seriesGroup) {
    this.domainItemIndex = domainItemIndex;
    this.seriesGroup = seriesGroup;
  }

  @Override
  public int hashCode() {
    return Objects.hash(domainItemIndex, seriesGroup);
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof DomainAndGroup) {
      DomainAndGroup that = (DomainAndGroup) obj;
      return this.domainItemIndex == that.domainItemIndex && this.seriesGroup.equals(that.seriesGroup);
    }
    return false;
  }

  @Override
  public String toString() {
    return domainItemIndex + " for " + seriesGroup;
  }
}
