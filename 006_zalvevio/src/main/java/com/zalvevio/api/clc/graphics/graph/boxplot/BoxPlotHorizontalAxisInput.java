package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.clc.graphics.graph.AxisInput;

/**
 * Input interface for the box plot horizontal axis.
 *
 */
public interface BoxPlotHorizontalAxisInput extends AxisInput {

  /**
   * Gets the number of series in this horizontal axis input.
   * 
   * @return the series count
   */
  int getSeriesCount();

  /**
   * Gets the name for the series at index {@code seriesIndex}.
   * 
   * @param seriesIndex the series index
   * @return the series name
   */
  String getSeriesName(int seriesIndex);
}
