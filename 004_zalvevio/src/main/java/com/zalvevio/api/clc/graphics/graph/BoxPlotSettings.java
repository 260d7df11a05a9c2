package com.zalvevio.api.clc.graphics.graph;

/**
 * With a box percentile of 25 the box spans p25 to p75. The whiskers factor multiplies that span;
 * BoxPlotCommons defaults it to 1.5.
 */
public interface BoxPlotSettings extends PlotSettings {
    /**
     * @return Numeric value between 0-100, indicating the percentiles to show the box of. Indicating the lower limit of the box.
     */
    int getBoxWidthPercentile();
    boolean getShowMedianLine();
    boolean getShowMeanLine();
    /**
     * @return Value can be 0-inf, indicating the factor of the box width where to extend to whiskers.
     */
    double getWhiskersRangeFactor();
    /**
     * @return True if the actual outlier points should be given, false if only the number of outliers should be posted.
     */
    boolean getShowOutliers();
}
