/*
 * Marks a ClcObject that supplies a FunctionPlotAccessor for reading its plot data.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.function.FunctionPlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface FunctionPlotAccessibleObject extends ClcObject {

	FunctionPlotAccessor getFunctionPlotAccessor();
}
