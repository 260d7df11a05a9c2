package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.editors.graph.DotType;

import java.awt.Color;

/**
 * Dot style for one series, read by PointNode on each redraw.
 */
public interface SinglePlotSetting {

	/**
	 * Returns the dot type used when drawing the plot.
	 */
	public DotType getDotType();

	/**
	 * Returns the dot color used when drawing the plot.
	 */
	public Color getDotColor();

}
