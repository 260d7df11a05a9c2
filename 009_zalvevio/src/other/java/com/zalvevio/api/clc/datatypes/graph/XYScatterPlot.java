package com.zalvevio.api.clc.datatypes.graph;

/**
 * This interface adds xy-scatter plot specific functionality.
 * <p>
 * The basic idea is that a plot is typically bound to the underlying data both
 * numerically and graphically. The plot will typically bind a DataSeries to the
 * underlying data so that any change in the underlying data is also reflected
 * in the plot data.
 * <p>
 * A plot binds a class of data to a plot graphics. The plot graphics class can
 * be divided into groups of classes that are equivalent for the purpose of the
 * LightGraphView. Examples of equivalent classes are fo example LineGraph,
 * BarGraph, Points and Histogram - it is possible to switch between these
 * equivalent classes of graphics.
 *
 * @apiviz.composedOf com.zalvevio.api.clc.datatypes.graph.Plot
 */
public interface XYScatterPlot extends Plot {
    /**
     * Returns the datapoint names within this plot.
     *
     * @return Returns the datapointNames.
     */
    public String[] getDataPointNames();

}
