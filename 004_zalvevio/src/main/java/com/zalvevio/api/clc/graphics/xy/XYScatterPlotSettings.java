/*
 * Extends plot settings with a switch for the Pearson correlation label and its number format.
 */
package com.zalvevio.api.clc.graphics.xy;

import com.zalvevio.api.clc.graphics.graph.PlotSettings;

import java.text.NumberFormat;

public interface XYScatterPlotSettings extends PlotSettings {
    public boolean isDrawPearsonCorrelationLabel();
    public NumberFormat getNumberFormat();
}
