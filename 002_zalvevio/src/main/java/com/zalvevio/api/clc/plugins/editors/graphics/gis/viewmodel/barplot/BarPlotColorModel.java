/*
 * Declares a bar-plot track's colors: a line and fill pair for full data, another pair for partial
 * data, another for missing data, plus a background; FILL_COLOR_PROPERTY names the fill-color
 * setting.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

public interface BarPlotColorModel extends TrackSessionViewModel {
	public static final String ID = "BarPlotColor";
	public static final String FILL_COLOR_PROPERTY = "fillColor";

	public Color getLineColor();

	public Color getFillColor();

	public Color getPartialDataLineColor();

	public Color getPartialDataFillColor();

	public Color getMissingDataLineColor();

	public Color getMissingDataFillColor();

	public Color getBackgroundColor();
}
