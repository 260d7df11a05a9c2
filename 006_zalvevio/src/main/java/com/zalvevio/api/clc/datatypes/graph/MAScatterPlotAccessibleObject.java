/*
 * Marks a ClcObject that can hand out an MAScatterPlotAccessor for its plot data.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.ma.MAScatterPlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface MAScatterPlotAccessibleObject extends ClcObject {
    MAScatterPlotAccessor getMAScatterPlotAccessor ();
}
