/*
 * Scatter plot contract that adds per-point names and narrows the plot accessor, which the default
 * method also returns as the XY scatter accessor.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.xy.XYScatterPlotAccessor;

public interface XYScatterPlot extends Plot,XYScatterPlotAccessibleObject {
    
        public String[] getDataPointNames();
        
        @Override
        public XYScatterPlotAccessor getPlotAccessor();

        @Override
        public default XYScatterPlotAccessor getXYScatterPlotAccessor() {
            return getPlotAccessor();
        }
        
}
