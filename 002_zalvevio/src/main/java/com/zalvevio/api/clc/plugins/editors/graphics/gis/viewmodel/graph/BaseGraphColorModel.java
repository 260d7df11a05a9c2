package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

/**
 * Line and fill colors vary with hover state; the background color does not.
 */
public interface BaseGraphColorModel extends TrackSessionViewModel {
	public static final String ID = "BaseGraphColor";
	public static final String FILL_COLOR_PROPERTY = "fillColor";

	/**
	 * @param selected is this track currently being hovered
	 */
	public Color getLineColor( boolean selected );

	/**
	 * @param selected is this track currently being hovered
	 */
	public Color getFillColor( boolean selected );

	public Color getBackgroundColor();
}
