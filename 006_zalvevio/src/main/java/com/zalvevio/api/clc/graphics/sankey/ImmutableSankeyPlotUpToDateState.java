/*
 * A shared marker state that SankeyPlotAccessor's default isUpToDate always accepts.
 */
package com.zalvevio.api.clc.graphics.sankey;

public class ImmutableSankeyPlotUpToDateState implements SankeyPlotUpToDateState {
    public static final SankeyPlotUpToDateState IMMUTABLE = new ImmutableSankeyPlotUpToDateState();
}
