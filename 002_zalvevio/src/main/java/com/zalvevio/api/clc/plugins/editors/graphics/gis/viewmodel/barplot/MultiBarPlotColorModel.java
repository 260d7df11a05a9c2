/*
 * Declares colors for multi-bar plots: per index, an array of fill colors and one of partial-data
 * fill colors; missing data and background get a single color each.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

public interface MultiBarPlotColorModel extends TrackSessionViewModel {
	public static final String ID = "MultiBarPlotColor";
	public static final String COLOR_PROVIDER_PROPERTY = "colorProvider";

	public Color[] getFillColors( int index );

	public Color[] getPartialDataFillColors( int index );

	public Color getMissingDataFillColor();

	public Color getBackgroundColor();
}
