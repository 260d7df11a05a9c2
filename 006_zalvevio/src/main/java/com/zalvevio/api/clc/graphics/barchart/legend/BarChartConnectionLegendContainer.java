package com.zalvevio.api.clc.graphics.barchart.legend;

import com.zalvevio.api.clc.graphics.graph.legend.LegendContainer;

/**
 * Drawing environment for handling the displaying of the legends for the connections drawn in the BarChartGraph.
 *
 */
public class BarChartConnectionLegendContainer extends LegendContainer {

    /**
     * Adds no behaviour; the type only separates connection legends from series and group legends.
     */
    public BarChartConnectionLegendContainer(LegendContainer.LegendContainerEnvironment environment, int legendCount) {
        super(environment, legendCount);
    }
}
