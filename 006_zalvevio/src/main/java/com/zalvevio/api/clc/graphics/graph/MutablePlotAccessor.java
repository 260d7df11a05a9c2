/*
 * A plot accessor that lets callers rename a data series and set the plot title and both axis
 * titles, with each change carrying a PlotMutationContext.
 */
package com.zalvevio.api.clc.graphics.graph;

public interface MutablePlotAccessor extends PlotAccessor {


    public void setDataSeriesName(final int dataSeriesIdx, final String proposedName, PlotMutationContext mutationContext);

    public void setTitle(final String title, PlotMutationContext mutationContext);

    public void setXTitle(String title, PlotMutationContext mutationContext);

    public void setYTitle(String title, PlotMutationContext mutationContext);

}
