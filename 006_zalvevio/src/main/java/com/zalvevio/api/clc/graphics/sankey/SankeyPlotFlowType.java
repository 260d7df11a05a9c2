package com.zalvevio.api.clc.graphics.sankey;

import java.util.Arrays;
import java.util.Collection;

/**
 * Kinds of data flow that can be visualized in a Sankey plot.
 */
public enum SankeyPlotFlowType {

    /**
     * Values are connected from one stack (a list of elements) to the next.
     *
     * @see ContinuousFlowSegmentDataPoint
     */
    CONTINUOUS,

    /**
     * Values are divided from one element in a stack to elements at the next stack.
     *
     * @see AdjacentFlowDataPoint
     */
    ADJACENT;

    /**
     * Returns a fixed-size list backed by a fresh array, so adding or removing throws
     * UnsupportedOperationException.
     */
    public static Collection<SankeyPlotFlowType> getAll() {
        return Arrays.asList(values());
    }

}
