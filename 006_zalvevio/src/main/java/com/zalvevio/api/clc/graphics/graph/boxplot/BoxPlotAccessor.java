/*
 * Adds box-plot statistics per series on top of the general plot accessor: point names, median,
 * mean and a percentile array. Defaults for whiskers, outliers and grouping are built on
 * BoxPlotCommons.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

import java.util.LinkedHashSet;
import java.util.Set;

public interface BoxPlotAccessor extends PlotAccessor {

    public String[] getPointNames();

    public default boolean showOutliers() {
        return false;
    }

    public default boolean hasGrouping() {
        return false;
    }

    /**
     * Maps each distinct series name to no group. The LinkedHashSet drops duplicate names and
     * keeps the order in which names first appear.
     */
    public default PartialFunction<String, String> getSeriesGrouping() {
        Set<String> seriesNames = new LinkedHashSet<>();
        for (int seriesIndex = 0; seriesIndex < getSeriesCount(); seriesIndex++) {
            DataSeries ds = getSeries(seriesIndex);
            seriesNames.add(ds.getName());
        }
        return SetTheoryTools.createEmptyPartialFunction(seriesNames);
    }

    public double getMedian(int seriesIndex);

    public double getMean(int seriesIndex);

    /* To avoid calculations repeated every time the whiskers are requested, it is probably better to cache the quartiles
     * at construction time.
     */
    public double[] getPercentiles(int seriesIndex);

    /**
     * Turns the percentile fences into the outermost y values inside them. getPercentiles must be
     * indexable at both boxPercentile and 100 - boxPercentile.
     */
    public default DoubleDouble getWhiskers(int boxPercentile, double whiskersRangeFactor, int seriesIndex) {
        DoubleDouble percentilesWhiskers = BoxPlotCommons.getPercentilesWhiskers(this, boxPercentile, whiskersRangeFactor, seriesIndex);
        DataSeries ds = getSeries(seriesIndex);
        double[] values = ds.getYdata();
        return BoxPlotCommons.getWhiskers(percentilesWhiskers, values);
    }

    /**
     * Returns the y values strictly outside the given whiskers, sorted ascending.
     */
    public default double[] getOutliers(DoubleDouble whiskers, int seriesIndex) {
        double[] yData = getSeries(seriesIndex).getYdata();
        return BoxPlotCommons.getOutliers(whiskers, yData);
    }

}
