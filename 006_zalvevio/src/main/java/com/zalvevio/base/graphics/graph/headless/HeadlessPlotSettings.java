/*
 * Gives default plot settings that read no user input. The legend flag is computed from the plot's
 * accessor by the shared single-series rule. Tick lines are one fixed shared constant, and both
 * axis ranges are the plot's preferred ranges. The plot is fixed at construction, and subclasses
 * reach it through getPlot.
 */
package com.zalvevio.base.graphics.graph.headless;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotCommons;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.SingleSeriesCommons;

/**
 * Plot settings with default values, for headless modes.
 */
public class HeadlessPlotSettings implements PlotSettings {
    private final Plot plot;

    public HeadlessPlotSettings(Plot plot) {
        this.plot = plot;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters and setters
    ///////////////////////////////////////////////////////////////////////////

    protected Plot getPlot() {
        return plot;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Other methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isShowLegend() {
        PlotAccessor plotAccessor = plot.getPlotAccessor();

        return SingleSeriesCommons.isShowLegendPerDefault(plotAccessor);
    }

    @Override
    public TickLines getTickLines() {
        return PlotCommons.DEFAULT_TICK_LINES_PDF;
    }

    @Override
    public AxisRange getHorRange() {
        // The ranges are read through getPlot rather than the field, so a subclass that overrides
        // getPlot also changes both ranges.
        return getPlot().getPreferredAxisRangeX();
    }

    @Override
    public AxisRange getVerRange() {
        return getPlot().getPreferredAxisRangeY();
    }
}
