package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;

import java.awt.Color;

/**
 * Layout settings shared by a plot's axes and series.
 */
public interface PlotSettings {

	public enum TickType {
		TICKS_OUTSIDE, TICKS_INSIDE,
	}

	public enum TickLines {
		NONE, MAJOR_TICKS, ALL_TICKS
	}

	boolean hasFrame();

	/**
	 * PlotCommons.DEFAULT_LEGEND_POSITION is -1.
	 */
	int getLegendPosition();

	boolean isShowLegend();

	/**
	 * TICKS_INSIDE makes axis ticks point into the plot area.
	 */
	TickType getTickType();

	TickLines getTickLines();

	/**
	 * When true, ScreePlotAxisNode draws the axis line at the zero position instead of at the
	 * bottom.
	 */
	boolean isHorAxisAtZero();

	boolean isVerAxisAtZero();

	/**
	 * Returns the line type used when drawing the series.
	 */
	LineType getLineType();

	/**
	 * Returns the line color used when drawing the series.
	 */
	Color getLineColor();
	
	/**
	 * Returns whether to draw X = Y line
	 */
	boolean isDrawXEqualsYLine();

	/**
	 * Returns whether to draw X = 0 line
	 */
	boolean isDrawXEqualsZeroLine();

	/**
	 * Returns whether to draw Y = 0 line
	 */
	boolean isDrawYEqualsZeroLine();

	/**
	 * Returns user specified range for the x-axis, if any.
	 */
	AxisRange getHorRange();

	/**
	 * Returns user specified range for the y-axis, if any.
	 */
	AxisRange getVerRange();

	/**
	 * The width of lines when drawing plots.
	 */
	LineWidth getLineWidth();

	/**
	 * Cleanup.
	 */
	void cleanup();

}
