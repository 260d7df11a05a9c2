package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.composite.CompositePlotAccessor;

/**
 * Instances of this class represents plots containing multiple {@link CompositePlotType series types}.
 *
 * @see Plot
 */
public interface CompositePlot extends Plot, CompositePlotAccessibleObject {

    /**
     * To create instances of {@link CompositePlot} use this method to get the builder and create the object.
     *
     * @return A builder prepared to create an instance of {@link CompositePlot}
     */
    public static CompositePlotBuilder begin(){
        // Each call returns a new builder with its own empty series lists. finish() throws
        // CompositePlotBuilderException until at least one series has been ended.
        return new CompositePlotBuilder();
    }

    /**
     * Returns the series setting for the series at the index-th data series
     *
     * @param index The index of the data series
     * @return The composite plot series settings for the given data series
     */
    public CompositePlotSeriesSetting getSeriesSetting(int index);

    /**
     * Gets the {@link CompositePlotAccessor}
     *
     * @return the {@link CompositePlotAccessor} instance
     */
    @Override
    public CompositePlotAccessor getPlotAccessor();

    /**
     * Gets the {@link CompositePlotAccessor} for this plot; delegates to {@link #getPlotAccessor()}.
     *
     * @return the {@link CompositePlotAccessor} instance
     */
    @Override
    public default CompositePlotAccessor getCompositePlotAccessor(){
        // Implementations only have to supply getPlotAccessor(), and both accessor methods then
        // return the same object.
        return getPlotAccessor();
    }
}
