/*
 * Adds an array of data-point names to a plot accessor.
 */
package com.zalvevio.api.clc.graphics.ma;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

public interface MAScatterPlotAccessor extends PlotAccessor {

	public String[] getDataPointNames();
	
}
