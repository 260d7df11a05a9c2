package com.zalvevio.api.clc.graphics.graph.legend;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

/**
 * Receives hover events from an interactive legend container and may supply the handler that moves
 * it between standard positions.
 */
public interface InteractiveLegendEnvironment {

    /**
     * Called with the container itself when the mouse enters its area.
     */
    void onMouseEnteredLegend(final ChildDrawingNode legend);

    void onMouseExitedLegend(ChildDrawingNode legend);

    /**
     * Create a handler for the interactive behaviour of the legend.
     * Can return null to disable dragging of the legend.
     *
     * @param legend the legend the handler will handle
     * @return handler for legend dragging
     */
    LegendContainer.InteractiveLegendHandler createInteractiveLegendHandler(ChildDrawingNode legend);

}
