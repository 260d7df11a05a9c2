package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.barchart.connections.BarChartConnectionLegendSorter;
import com.zalvevio.api.clc.graphics.barchart.support.DefaultBarChartConnectionLegendSorter;
import com.zalvevio.api.clc.graphics.graph.legend.InteractiveLegendEnvironment;

import java.awt.Color;
import java.awt.Font;

/**
 * Supplies data, colours, font and legend settings to the bar chart nodes. Only
 * getBarChartAccessor and getColor have no default.
 */
public interface BarChartDrawingEnvironment {

  // Constants
  Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
  boolean DEFAULT_SHOW_TITLE = true;
  boolean DEFAULT_SHOW_SERIES_LEGEND = true;
  int DEFAULT_SERIES_LEGEND_POSITION = 10;
  boolean DEFAULT_SHOW_CONNECTION_LEGEND = true;
  int DEFAULT_CONNECTION_LEGEND_POSITION = 2;
  boolean DEFAULT_COLOR_SERIES_BY_GROUP = false;
  boolean DEFAULT_SHOW_GROUP_MARKERS = false;
  boolean DEFAULT_SHOW_SERIES_GROUP_LEGEND = true;
  int DEFAULT_SERIES_GROUP_LEGEND_POSITION = 8;

  /**
   * Get the accessor for the data in the charts
   *
   * @return Accessor of bar chart data
   */
  BarChartAccessor getBarChartAccessor();

  /**
   * Get the color for the data series with the given index
   *
   * @param seriesIndex Series index
   * @return Color
   */
  Color getColor(int seriesIndex);

  /**
   * Get the color for series in a group
   *
   * @param group Group
   * @return Color
   */
  default Color getSeriesGroupColor(BarChartSeriesGroup group) {
    // Implementations that colour by group or show group markers must override this, because both
    // drawing paths call it.
    throw new UnsupportedOperationException("This method must be overridden when coloring by groups");
  }

  /**
   * Get the color for vertical markers in bars
   *
   * @return Color
   */
  default Color getVerticalMarkerColor() {
    return Color.BLACK;
  }

  /**
   * Get the color for connecting series
   *
   * @return Color
   */
  default Color getConnectionColor() {
    return Color.BLACK;
  }

  /**
   * Get the font for the text used in the chart
   *
   * @return Font
   */
  default Font getFont() {
    return DEFAULT_FONT;
  }

  default boolean isShowTitle() {
    return DEFAULT_SHOW_TITLE;
  }

  default boolean isShowSeriesLegend() {
    return DEFAULT_SHOW_SERIES_LEGEND;
  }

  default int getSeriesLegendPosition() {
    return DEFAULT_SERIES_LEGEND_POSITION;
  }

  default boolean isShowConnectionLegend() {
    return DEFAULT_SHOW_CONNECTION_LEGEND;
  }

  default int getConnectionLegendPosition() {
    return DEFAULT_CONNECTION_LEGEND_POSITION;
  }

  default boolean isColorSeriesByGroup() {
    return DEFAULT_COLOR_SERIES_BY_GROUP;
  }

  default boolean isShowGroupMarkers() {
    return DEFAULT_SHOW_GROUP_MARKERS;
  }

  /**
   * The group legend is on whenever either group feature is on, unless this method is overridden.
   */
  default boolean isShowGroupLegend() {
    return isColorSeriesByGroup() || isShowGroupMarkers();
  }

  default int getGroupMarkersLegendPosition() {
    return DEFAULT_SERIES_GROUP_LEGEND_POSITION;
  }

  /**
   * Defaults to the accessor's preferred range, fetching the accessor again on each call.
   */
  default AxisRange getValuesRange() {
    return getBarChartAccessor().getPreferredValueRange();
  }

  default BarChartConnectionLegendSorter getConnectionLegendSorter() {
    return DefaultBarChartConnectionLegendSorter.DEFAULT_INSTANCE;
  }

  default boolean isSupportMovingLegends() {
    return false;
  }

  default InteractiveLegendEnvironment getInteractiveLegendEnvironment() {
    // Must be overridden whenever isSupportMovingLegends returns true.
    throw new UnsupportedOperationException("This should be overridden when supporting moving legends");
  }
}
