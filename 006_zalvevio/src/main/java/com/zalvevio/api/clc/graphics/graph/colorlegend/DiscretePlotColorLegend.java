/*
 * Defines a discrete legend as a list of items plus text for the empty case, which defaults to "No
 * items"; the type is always DISCRETE.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.util.List;

public interface DiscretePlotColorLegend extends PlotColorLegend {
    LegendText NO_ITEMS_TEXT_DEFAULT = LegendText.of("No items");

    List<? extends PlotColorLegendItem> getItems();

    default LegendText getNoItemsText() {
        return NO_ITEMS_TEXT_DEFAULT;
    }

    @Override
    default PlotColorLegend.LegendType getType() {
        return PlotColorLegend.LegendType.DISCRETE;
    }
}
