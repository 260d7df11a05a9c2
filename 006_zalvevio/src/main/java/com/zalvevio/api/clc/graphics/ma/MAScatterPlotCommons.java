package com.zalvevio.api.clc.graphics.ma;

/**
 * Shared defaults for MA scatter plots.
 */
public class MAScatterPlotCommons {

	/**
	 * Whether the y = 0 line is drawn by default.
	 */
	public static final boolean DEFAULT_DRAW_Y_EQUALS_ZERO_LINE = true;
	
}
