package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;

/**
 * Tools for calculating a good zoom window for count histograms.
 *
 */
public final class CountHistogramZoomTools {

  //==============================================================================================
  //  Constructors.
  //==============================================================================================
  private CountHistogramZoomTools() {
  }

  //==============================================================================================
  //  Methods.
  //==============================================================================================
  /**
   * Returns a window max value to zoom towards ignoring outliers in the setup
   * of a plot described by the parameters.
   *
   * @param plot
   * @param smallBinProportionOfMax Small bins in the plot with a height smaller
   * than or equal to (smallBinProportionOfMax * maxY) will be considered for
   * determining the window max
   * @param minSmallBinCount Minimum number of bins to include in the window max
   * to stabilize the display in those cases where very few bins are present
   *
   * @return window max to use instead of the real max of the plot when the
   * plot is displayed in order to hide outliers
   */
  public static double getGoodZoom(Plot plot, double smallBinProportionOfMax,
      int minSmallBinCount) {

    // Find largest (=worst) good zoom level among series.
    double result = Double.NEGATIVE_INFINITY;
    // Takes the largest zoom across series so the window still fits every series. Series that
    // yield NaN are skipped.
    int n = plot.getSeriesCount();

    for (int i = 0; i < n; ++i) {
      double z = getGoodZoom(plot.getSeries(i), smallBinProportionOfMax,
          minSmallBinCount);
      if (!Double.isNaN(z)) {
        result = Math.max(result, z);
      }
    }

    // Convert -inf to NaN.
    return (result == Double.NEGATIVE_INFINITY) ? Double.NaN : result;
  }

  /**
   * Returns a window max value to zoom towards ignoring outliers in the setup
   * of a plot described by the parameters.
   *
   * @param series DataSeries from one or more plots
   * @param smallBinProportionOfMax Small bins in the plot with a height smaller
   * than or equal to (smallBinProportionOfMax * maxY) will be considered for
   * determining the window max
   * @param minSmallBinCount Minimum number of bins to include in the window max
   * to stabilize the display in those cases where very few bins are present
   *
   * @return window max to use instead of the real max of the plot when the
   * plot is displayed in order to hide outliers
   */
  public static double getGoodZoom(DataSeries[] series,
      double smallBinProportionOfMax, int minSmallBinCount) {

    // Find largest (=worst) good zoom level among series.
    double result = Double.NEGATIVE_INFINITY;

    for (DataSeries ds : series) {
      double z = getGoodZoom(ds, smallBinProportionOfMax, minSmallBinCount);
      if (!Double.isNaN(z)) {
        result = Math.max(result, z);
      }
    }

    // Convert -inf to NaN.
    return (result == Double.NEGATIVE_INFINITY) ? Double.NaN : result;
  }

  /**
   * Example: with y = [1, 2, 3, 100] and proportion 0.1, the threshold is 10. The small bins are
   * 1, 2 and 3, so the count is 3 and the result is 3. With minSmallBinCount 4 the result is NaN
   * instead.
   */
  private static double getGoodZoom(DataSeries ds,
      double smallBinProportionOfMax, int minSmallBinCount) {

    int n = ds.getLength();
    // Zero or one bin gives no outliers to hide.
    if (n <= 1) {
      return Double.NaN;
    }

    // Find upper limit for small bins.
    double maxY = ds.getMaxY();
    double maxSmallY = Double.NEGATIVE_INFINITY;
    int smallBinCount = 0;

    for (int i = 0; i < n; ++i) {
      double y = ds.getY(i);
      // Bins exactly at the threshold count as small.
      if (y <= smallBinProportionOfMax * maxY) {
        // Include bin in determination of good zoom level.
        ++smallBinCount;
        if (maxSmallY < y) {
          maxSmallY = y;
        }
      }
    }

    // If all small bins were zero return NaN.
    if (maxSmallY == 0) {
      return Double.NaN;
    }

    // If too few bins were small, return NaN.
    if (smallBinCount < minSmallBinCount) {
      return Double.NaN;
    }

    return maxSmallY;
  }
}
