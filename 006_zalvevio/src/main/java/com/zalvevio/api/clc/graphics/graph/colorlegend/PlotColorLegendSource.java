/*
 * Supplies the legends the node draws on each pass; an empty list draws nothing.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.util.List;

public interface PlotColorLegendSource {
	
	List<? extends PlotColorLegend> getPlotColorLegends();
	
}
