/*
 * Per-series settings for a function plot: line color, width and type on top of the general series
 * settings.
 */
package com.zalvevio.api.clc.graphics.function;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;

import java.awt.Color;

public interface SingleFunctionPlotSetting extends SinglePlotSetting{
    Color getLineColor();

    LineWidth getLineWidth();

    LineType getLineType();
}
