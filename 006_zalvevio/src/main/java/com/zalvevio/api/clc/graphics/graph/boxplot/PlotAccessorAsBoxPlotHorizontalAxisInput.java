/*
 * Adapts a PlotAccessor into horizontal-axis input for a box plot, passing true to the shared
 * parent constructor and answering series count and names straight from the accessor's series by
 * index.
 */
package com.zalvevio.api.clc.graphics.graph.boxplot;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotAccessorAsAxisInput;

public class PlotAccessorAsBoxPlotHorizontalAxisInput extends PlotAccessorAsAxisInput implements BoxPlotHorizontalAxisInput {
    public PlotAccessorAsBoxPlotHorizontalAxisInput(PlotAccessor plotAccessor) {
        super(plotAccessor, true);
    }

    @Override
    public int getSeriesCount() {
        return plotAccessor.getSeriesCount();
    }

    @Override
    public String getSeriesName(int seriesIndex) {
        return plotAccessor.getSeries(seriesIndex).getName();
    }
}
