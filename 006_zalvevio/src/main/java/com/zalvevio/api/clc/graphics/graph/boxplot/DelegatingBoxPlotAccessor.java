/*
 * Answers each box plot query shown here by forwarding it to the BoxPlotAccessor that subclasses
 * return from getDelegate().
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.graphics.graph.DelegatingPlotAccessor;

/**
 * Delegating box plot accessor.
 * 
 */
public abstract class DelegatingBoxPlotAccessor extends DelegatingPlotAccessor implements BoxPlotAccessor {

  /**
   * The return type is narrowed to BoxPlotAccessor so the forwards below can call box-plot
   * methods. It is called again on every query.
   */
  @Override
  protected abstract BoxPlotAccessor getDelegate();

  @Override
  public double getMedian(int seriesIndex) {
    return getDelegate().getMedian(seriesIndex);
  }

  @Override
  public double getMean(int seriesIndex) {
    return getDelegate().getMean(seriesIndex);
  }

  @Override
  public double[] getPercentiles(int seriesIndex) {
    return getDelegate().getPercentiles(seriesIndex);
  }

  @Override
  public String[] getPointNames() {
    return getDelegate().getPointNames();
  }

  @Override
  public boolean showOutliers() {
    return getDelegate().showOutliers();
  }

  @Override
  public boolean hasGrouping() {
    return getDelegate().hasGrouping();
  }

  @Override
  public PartialFunction<String, String> getSeriesGrouping() {
    return getDelegate().getSeriesGrouping();
  }
}
