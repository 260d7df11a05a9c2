package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;

import java.awt.Color;

/**
 * Line and fill colors vary with each Stats and with whether it is hovered; the background color
 * depends on neither.
 */
public interface StatsGraphColorModel extends TrackSessionViewModel {
	public static final String ID = "StatsGraphColor";
	public static final String AVG_FILL_COLOR_PROPERTY = "avgFillColor";

	/**
	 * @param stats the stats to get color for
	 * @param selected is <code>stats</code> currently being hovered
	 */
	public Color getLineColor( Stats stats, boolean selected );

	/**
	 * @param stats the stats to get color for
	 * @param selected is <code>stats</code> currently being hovered
	 */
	public Color getFillColor( Stats stats, boolean selected );

	public Color getBackgroundColor();
}
