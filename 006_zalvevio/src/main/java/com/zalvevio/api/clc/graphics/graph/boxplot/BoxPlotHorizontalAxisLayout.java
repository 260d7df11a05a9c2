/*
 * Lays out a linear horizontal axis for a box plot with one tick per series, mapping tick indices
 * to normalized positions between 0 and 1. The data span runs from 0.5 to seriesCount + 0.5 so
 * that boxes sit at 1, 2, 3 and so on. calc() must run before positions are read, since it sets
 * the tick count and minDataDistance.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.UnsupportedAxisScaleTypeException;
import com.zalvevio.api.clc.graphics.graph.AxisLayout;

/**
 * Layout for box plot horizontal axis.
 * 
 */
public class BoxPlotHorizontalAxisLayout extends AxisLayout {

  private final BoxPlotHorizontalAxisInput input;
  private double interval;
  private double minDataDistance; // basic width of a single series inside the interval

  public BoxPlotHorizontalAxisLayout(BoxPlotHorizontalAxisInput input, AxisScaleType scaleType) {
    if (AxisScaleType.LINEAR != scaleType) { // unsupported scale type
      throw new UnsupportedAxisScaleTypeException(scaleType);
    }

    this.input = input;
    title = input.getTitle();
    min = 0.5; // Boxes are centered at 1, 2, 3, ...
    // Example: 3 series give min 0.5, max 3.5 and interval 3.
    max = input.getSeriesCount() + 0.5;
    interval = max - min;
  }

  public boolean supportSubRanges() {
    return false;
  }

  @Override
  protected void calc() {
    tickCount = input.getSeriesCount();
    if (tickCount == 1) {
      // set smaller area for a single series
      minDataDistance = 0.75;
    } else {
      minDataDistance = 1.0;
    }
  }

  public double getMaximumPosition() {
    return getPosition(tickCount - 1);
  }

  public double getMinimumPosition() {
    return getPosition(0);
  }

  @Override
  public String getString(int tickIndex) {
    return input.getSeriesName(tickIndex);
  }

  @Override
  public double getUnitStepSize() {
    if (tickCount == 1) {
      // use 2 ticks to avoid a zero step size
      tickCount = 2;
      interval *= 2.0;
    }
    // With one series this sets tickCount to 2 and doubles interval, and those values persist for
    // getPosition and getTickCount. With 3 series the result is (1 − 1/3) / 3 ≈ 0.222.
    return (1.0 - 1.0 / tickCount) / interval;
  }

  @Override
  public double getZeroTickPosition() {
    double pos = -min / interval;
    return (minDataDistance / 2.0 + pos * (interval - minDataDistance)) / interval;
  }

  @Override
  public boolean isMajor(int tickIndex) {
    return false;
  }

  public boolean isZero(int tickIndex) {
    return false;
  }

  @Override
  public double getPosition(int tickIndex) {
    double pos = ((double) tickIndex - min + 1) / (interval);
    // Example with 3 series, interval 3 and minDataDistance 1: tick 0 maps to 1/6 + (0.5/3)·(2/3)
    // ≈ 0.278, tick 1 to 0.5 and tick 2 to ≈ 0.722, symmetric about the centre.
    return minDataDistance / 2.0 / interval + pos * (interval - minDataDistance) / (interval);
  }

}
