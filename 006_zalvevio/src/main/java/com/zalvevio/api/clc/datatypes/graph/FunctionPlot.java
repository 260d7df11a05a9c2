package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.function.FunctionPlotAccessor;
import com.zalvevio.api.free.datatypes.Tabular;

/**
 * Data for a single graph.
 */
public interface FunctionPlot extends Plot, Tabular, FunctionPlotAccessibleObject {

	void setHistogram(boolean isHistogram);

	boolean isHistogram();
	
	/**
	 * Gets the value to determine if data points should be drawn as discrete points instead of as a continuous function.
	 */
	boolean isDrawDiscrete();

	/**
	 * This narrows the return type to FunctionPlotAccessor.
	 */
	@Override
	public FunctionPlotAccessor getPlotAccessor();

	// -----------------------------------------------------------
	// Implementation of FunctionPlotAccessibleObject
	// -----------------------------------------------------------
	@Override
	default FunctionPlotAccessor getFunctionPlotAccessor() {
		// Both accessor getters return the same kind of object.
		return getPlotAccessor();
	}
}
