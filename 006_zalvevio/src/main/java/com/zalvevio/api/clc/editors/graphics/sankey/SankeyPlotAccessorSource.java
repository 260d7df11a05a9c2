package com.zalvevio.api.clc.editors.graphics.sankey;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotAccessor;

/**
 * A component that feeds the editor with an accessor to use.
 *
 */
public interface SankeyPlotAccessorSource {

    /**
     * Implementations may throw when no accessor has been provided yet.
     */
    public SankeyPlotAccessor getAccessor();
}
