package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An interface for objects that can be shown as a box plot
 */
public interface BoxPlotAccessibleObject extends ClcObject {

    /**
     * Returns the accessor that box plot views use to read this object's data.
     */
    BoxPlotAccessor getBoxPlotAccessor();

}
