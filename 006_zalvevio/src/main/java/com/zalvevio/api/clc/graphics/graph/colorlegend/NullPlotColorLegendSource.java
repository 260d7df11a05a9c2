/*
 * A legend source with no legends; the shared instance always returns an empty immutable list.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.util.Collections;
import java.util.List;

public class NullPlotColorLegendSource implements PlotColorLegendSource {
    public static final PlotColorLegendSource NULL_INSTANCE = new NullPlotColorLegendSource();

    @Override
    public List<? extends PlotColorLegend> getPlotColorLegends() {
        return Collections.emptyList();
    }
}
