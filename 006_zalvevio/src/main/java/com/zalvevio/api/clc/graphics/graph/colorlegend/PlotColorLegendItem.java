/*
 * A single legend entry: a caption and its color.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.awt.Color;

public interface PlotColorLegendItem {
    LegendText getCaption();
    Color getColor();
}
