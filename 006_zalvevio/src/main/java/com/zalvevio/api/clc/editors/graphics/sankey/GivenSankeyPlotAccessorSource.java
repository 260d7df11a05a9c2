/*
 * Wraps one accessor fixed at construction and returns it from every getAccessor call. The of
 * factory returns it typed as the SankeyPlotAccessorSource interface.
 */
package com.zalvevio.api.clc.editors.graphics.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;

public class GivenSankeyPlotAccessorSource implements SankeyPlotAccessorSource {

    private final SankeyPlotAccessor accessor;

    public GivenSankeyPlotAccessorSource(SankeyPlotAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public SankeyPlotAccessor getAccessor() {
        return this.accessor;
    }

    public static SankeyPlotAccessorSource of(SankeyPlotAccessor accessor) {
        return new GivenSankeyPlotAccessorSource(accessor);
    }
}
