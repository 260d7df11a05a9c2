/*
 * Supplies an axis title, with PlotAxisProperties.DEFAULT as properties unless overridden.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;

public interface AxisInput {
	public String getTitle();
	default public PlotAxisProperties getAxisProperties() {
		return PlotAxisProperties.DEFAULT;
	}
}
