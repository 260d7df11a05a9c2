/*
 * The drawing calls that the presentation model makes on a multi-bar track renderer: set the
 * vertical extent, paint the background and the scale, then draw one stacked bar per interval.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;

import java.awt.Color;

public interface MultiBarPlotTrackSessionRenderer extends TrackSessionRenderer<MultiBarPlotTrackSessionRenderer> {
	public void setMaxBarHeight( double h );
	public void drawBackground( Color foreground, Color background );
	public void drawScale( String lowerLabel, String upperLabel );
	public void drawMultiBar( int start, int end, double margin, double[] height, Color[] color, boolean highlight );
}
