/*
 * Declares the drawing calls a bar plot track makes: set the maximum bar height, draw the
 * background and the scale, then draw each bar between two positions with a margin, a height and
 * colors.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

import java.awt.Color;

public interface BarPlotTrackSessionRenderer extends TrackSessionRenderer<BarPlotTrackSessionRenderer> {

    public void setMaxBarHeight(double maxHeight);

    public void drawBackground(Color fgColor, Color bgColor);

    public void drawScale(String min, String max);

    public void drawBar(int startPos, int endPos, double margin, double height, Color fgColor, Color bgColor, boolean highlightRegion);

}
