package com.zalvevio.api.clc.graphics.barchart.legend;

import com.zalvevio.api.clc.graphics.graph.legend.LegendContainer;

/**
 * Drawing environment for handling the displaying of the legends for the series groups drawn in the BarChartGraph.
 *
 */
public class BarChartSeriesGroupLegendContainer extends LegendContainer {

    /**
     * Adds no behaviour; the type only separates series group legends from series and connection
     * legends.
     */
    public BarChartSeriesGroupLegendContainer(LegendContainer.LegendContainerEnvironment environment, int legendCount) {
        super(environment, legendCount);
    }
}
