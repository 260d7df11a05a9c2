package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.graphics.composite.CompositePlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Instances of classes that can be translated into {@link CompositePlot}
 *
 * @see CompositePlot
 */
public interface CompositePlotAccessibleObject extends ClcObject {

    /**
     * Gets the {@link CompositePlotAccessor}
     *
     * @return the {@link CompositePlotAccessor} instance
     */
    public CompositePlotAccessor getCompositePlotAccessor();
}
