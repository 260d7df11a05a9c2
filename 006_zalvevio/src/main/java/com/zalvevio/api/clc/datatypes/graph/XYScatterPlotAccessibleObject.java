/*
 * Any object that can hand out an XYScatterPlotAccessor.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.xy.XYScatterPlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface XYScatterPlotAccessibleObject extends ClcObject {
    public XYScatterPlotAccessor getXYScatterPlotAccessor();
}
