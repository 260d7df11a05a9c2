/*
 * Lazily builds a layout from the environment's current accessor on first request. It hands out
 * that same instance until reset() clears it, and the next getLayout call then recomputes the
 * layout from the current data.
 */
package com.zalvevio.api.clc.graphics.barchart;

public class BarChartSeriesHorizontalLayoutHolder {

  private final BarChartDrawingEnvironment environment;
  private final BarChartPositionStrategy positionStrategy;
  private BarChartSeriesHorizontalLayout cachedLayout;

  public BarChartSeriesHorizontalLayoutHolder(BarChartDrawingEnvironment environment, BarChartPositionStrategy positionStrategy) {
    this.environment = environment;
    this.positionStrategy = positionStrategy;
  }

  public BarChartSeriesHorizontalLayout getLayout() {
    if(cachedLayout == null) {
      BarChartAccessor barChartAccessor = environment.getBarChartAccessor();
      cachedLayout = new BarChartSeriesHorizontalLayout(barChartAccessor, positionStrategy);
    }
    return cachedLayout;
  }

  public void reset() {
    cachedLayout = null;
  }
}
