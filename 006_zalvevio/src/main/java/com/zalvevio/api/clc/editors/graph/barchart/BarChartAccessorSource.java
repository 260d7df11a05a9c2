/*
 * Supplies the current bar chart accessor whenever it is needed.
 */
package com.zalvevio.api.clc.editors.graph.barchart;

import com.zalvevio.api.clc.graphics.barchart.BarChartAccessor;

public interface BarChartAccessorSource {
	BarChartAccessor getBarChartAccessor();
}
