package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * This is the interface used to access a Plot object in CLC software.
 * <p/>
 * The Plot object is used to visualize data. The {@link #addData} method is
 * used to add data to be drawn.
 */
public interface Plot extends ClcObject {

    /**
     * Get the title of this plot.
     *
     * @return The currently set title of the plot.
     */
    public abstract String getTitle ();

    /**
     * Set the title of this plot.
     *
     * @param title The new title to use for this plot.
     */
    public abstract void setTitle ( String title );

    /**
     * Add data to this plot.
     *
     * @param seriesData The data to add to the plot.
     */
    public abstract void addData (DataSeries seriesData);

    /**
     * Set the name of a data series.
     *
     * @param seriesIndex The zero-based index of the series to set the name of.
     * @param seriesName  The new name of the series.
     */
    public abstract void setDataSeriesName ( int seriesIndex, String seriesName );

    /**
     * Get the number of data series in this plot.
     *
     * @return The number of data series in this plot.
     */
    public abstract int getSeriesCount ();

    /**
     * Get the data series with the specified index.
     *
     * @param seriesIndex The seriesIndex of the data series to return.
     * @return A {@link DataSeries} object representing the indexed data series.
     */
    public abstract DataSeries getSeries ( int seriesIndex );

    /**
     * Get the largest x value in any of the data series in this plot.
     *
     * @return The max x value of any data point in this plot.
     */
    public abstract double getGlobalMaxX ();

    /**
     * Get the smallest x value in any of the data series in this plot.
     *
     * @return The min x value of any data point in this plot.
     */
    public abstract double getGlobalMinX ();

    /**
     * Get the largest y value in any of the data series in this plot.
     *
     * @return The max y value of any data point in this plot.
     */
    public abstract double getGlobalMaxY ();

    /**
     * Get the smallest y value in any of the data series in this plot.
     *
     * @return The min y value of any data point in this plot.
     */
    public abstract double getGlobalMinY ();

    /**
     * Get the properties of the X axis of this plot.
     *
     * @return The properties of the X axis of this plot.
     */
    public abstract PlotAxisProperties getAxisPropertiesX ();

    /**
     * Get the properties of the Y axis of this plot.
     *
     * @return The properties of the Y axis of this plot.
     */
    public abstract PlotAxisProperties getAxisPropertiesY ();

    /**
     * Set the properties of the X axis of this plot.
     *
     * @param properties The new properties of the X axis of this plot.
     */
    public abstract void setAxisPropertiesX ( PlotAxisProperties properties );

    /**
     * Set the properties of the Y axis of this plot.
     *
     * @param properties The new properties of the Y axis of this plot.
     */
    public abstract void setAxisPropertiesY ( PlotAxisProperties properties );

    /**
     * Get the currently preferred X-axis range.
     *
     * @return The preferred range to use for the X axis.
     */
    public abstract AxisRange getPreferredAxisRangeX ();


    /**
     * Get the currently preferred Y-axis range.
     *
     * @return The preferred range to use for the Y axis.
     */
    public abstract AxisRange getPreferredAxisRangeY ();

    /**
     * Set the preferred range for the X axis.
     *
     * @param preferredRange The range to use for the axis.
     */
    public abstract void setPreferredAxisRangeX ( AxisRange preferredRange );

    /**
     * Set the preferred range for the Y axis.
     *
     * @param preferredRange The range to use for the axis.
     */
    public abstract void setPreferredAxisRangeY ( AxisRange preferredRange );

    /**
     * Add a plot listener to be notified when the plot changes.
     *
     * @param listener The listener to register with this plot.
     */
    public abstract void addPlotListener ( PlotListener listener );

    /**
     * Remove a previously added plot listener.
     *
     * @param listener The listener to unregister with this plot.
     */
    public abstract void removePlotListener ( PlotListener listener );

    /**
	 * Get the PlotAccessor corresponding to this plot.
	 *
	 * @return An accessor object corresponding to this plot.
	 */
	public abstract PlotAccessor getPlotAccessor ();

	/**
	 * Fixed key for the plot type. Keys need not match the class's package: LineGraph returns one
	 * under com.zalvevio.datatypes.graph, while MAScatterPlot returns its own full class name. The
	 * setters on this interface record neither history nor undo steps; PlotAsPlotAccessor adds
	 * both around them.
	 */
	public abstract String getClassKey ();

	/**
	 * Set the X-title associated with the specified data series.
	 *
	 * @param seriesIndex The index of the series to change XTitle for
	 * @param xTitle      The new X title
	 */
	public abstract void setXTitle ( int seriesIndex, String xTitle );

	/**
	 * Set the X-title of the plot.
	 *
	 * @param xTitle The new title of the X-axis.
	 */
	public abstract void setXTitle ( String xTitle );

	/**
	 * Get the X-title of this plot.
	 *
	 * @return The X-title of this plot.
	 * @throws IllegalStateException If the X-title of the plot is not defined.
	 */
	public abstract String getXTitle ()
			throws IllegalStateException;

	/**
	 * Associate a new Y-title to a data series.
	 *
	 * @param series The index of the series to associate the title with.
	 * @param title  The new title of the Y-axis.
	 */
	public abstract void setYTitle ( int series, String title );

	/**
	 * Set the Y-title of the plot.
	 *
	 * @param yTitle The new title of the Y-axis.
	 */
	public abstract void setYTitle ( String yTitle );

	/**
	 * Get the Y-title of the plot.
	 *
	 * @return The Y-title.
	 */
	public abstract String getYTitle ();

    /**
     * Whether the legend always should be shown.
     */
    public abstract boolean alwaysShowLegend();

    /**
     * Whether the outliers of the distribution should be shown.
     */
    public boolean showOutliers();


}
