/*
 * Answers getDataPointNames by asking the accessor returned by getDelegate, which subclasses must
 * supply as an XY scatter plot accessor.
 */
package com.zalvevio.api.clc.graphics.xy;

import com.zalvevio.api.clc.graphics.graph.DelegatingPlotAccessor;

public abstract class DelegatingXYScatterPlotAccessor extends DelegatingPlotAccessor implements XYScatterPlotAccessor {
    @Override
    protected abstract XYScatterPlotAccessor getDelegate();

    @Override
    public String[] getDataPointNames() {
        return getDelegate().getDataPointNames();
    }
}
