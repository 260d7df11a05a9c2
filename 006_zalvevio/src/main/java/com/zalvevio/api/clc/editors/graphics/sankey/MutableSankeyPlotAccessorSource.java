/*
 * Holds an accessor that can be set or replaced at any time. getAccessor throws
 * IllegalStateException while none is set, including after setAccessor(null).
 */
package com.zalvevio.api.clc.editors.graphics.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;

public class MutableSankeyPlotAccessorSource implements SankeyPlotAccessorSource {

    private SankeyPlotAccessor accessor;

    @Override
    public SankeyPlotAccessor getAccessor() {
        if (this.accessor == null) {
            throw new IllegalStateException("The accessor has not been set");
        }
        return this.accessor;
    }

    public void setAccessor(SankeyPlotAccessor accessor) {
        this.accessor = accessor;
    }
}
