package com.zalvevio.api.clc.graphics.barchart;

/**
 * Maps domain item indices to x and values to y. getDrawY(0) is the zero line used by simple bars
 * and group markers.
 */
public interface BarChartPositionStrategy {

  /**
   * Get the sx for the start of a bar in a domain item
   *
   * @param domainItemIndex Index of domain item
   * @return sx from input coordinates
   */
  double getDrawXStart(int domainItemIndex);

  /**
   * Get the sx for the end of a bar in a domain item
   *
   * @param domainItemIndex Index of domain item
   * @return sx from input coordinates
   */
  double getDrawXEnd(int domainItemIndex);

  /**
   * Get the sy for bar values
   *
   * @param value Value in data range
   * @return sy from input coordinates
   */
  double getDrawY(double value);
}
