package com.zalvevio.api.clc.graphics.barchart.legend;

import com.zalvevio.api.clc.graphics.graph.legend.LegendContainer;

/**
 * Drawing environment for handling the displaying of the legends for the series drawn in the BarChartGraph.
 *
 */
public class BarChartSeriesLegendContainer extends LegendContainer {

    /**
     * Adds no behaviour; the type only separates series legends from group and connection legends.
     */
    public BarChartSeriesLegendContainer(LegendContainer.LegendContainerEnvironment environment, int legendCount) {
        super(environment, legendCount);
    }
}
