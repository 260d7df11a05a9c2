/*
 * Box plot options added to the general plot settings: box percentile, median, mean, whiskers and
 * outliers.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.clc.graphics.graph.PlotSettings;

public interface BoxPlotSettings extends PlotSettings {

  int getBoxWidthPercentile();

  boolean getShowMedianLine();

  boolean getShowMeanLine();

  double getWhiskersRangeFactor();

  boolean getShowOutliers();
}
