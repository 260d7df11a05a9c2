package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * The Plot interface is the abstraction of something that can be plotted in
 * 2-dimensions. A Plot can contain one or more DataSeries.
 * 
 */
public interface Plot extends ClcObject
{

	/**
	 * Get the title of the plot.
	 * 
     * @return The title of the plot.
	 */
	public String getTitle();

	/**
	 * Set the title of the plot.
	 * 
     * @param title The title of the plot.
	 */
	public void setTitle(String title);

	/**
	 * Add data to the plot.
	 * 
     * @param series The data series to add.
	 */
	public void addData(DataSeries series);

	/**
	 * Set the name of one of the data series.
	 * 
     * @param seriesNumber The 0 based series index.
	 * @param name The name of the data series.
	 */
	public void setDataSeriesName(int seriesNumber, String name);

	/**
	 * Get the number of data series in this plot.
	 * 
     * @return The number of data series in this plot.
	 */
	public int getSeriesCount();

	/**
	 * Get one of the data series in this plot.
	 * 
     * @param index The 0 based series index.
	 * @return The requested data series.
	 */
	public DataSeries getSeries(int index);

	/**
	 * Get the maximum x value over all data series in this plot.
	 * 
     * @return The maximum x value over all data series in this plot.
	 */
	public double getGlobalMaxX();

	/**
	 * Get the minimum x value over all data series in this plot.
	 * 
     * @return The minimum x value over all data series in this plot.
	 */
	public double getGlobalMinX();

	/**
	 * Get the maximum y value over all data series in this plot.
	 * 
     * @return The maximum y value over all data series in this plot.
	 */
	public double getGlobalMaxY();

	/**
	 * Get the minimum y value over all data series in this plot.
	 * 
     * @return The minimum y value over all data series in this plot.
	 */
	public double getGlobalMinY();

	/**
	 * Get the preferred range for the x axis.
	 * 
     * @return The preferred range for the x axis.
	 */
	public AxisRange getPreferredAxisRangeX();

	/**
	 * Get the preferred range for the y axis.
	 * 
     * @return The preferred range for the y axis.
	 */
	public AxisRange getPreferredAxisRangeY();

	/**
	 * Set the preferred range for the x axis.
	 * 
     * @param range The preferred range for the x axis.
	 */
	public void setPreferredAxisRangeX(AxisRange range);

	/**
	 * Set the preferred range for the y axis.
	 * 
     * @param range The preferred range for the y axis.
	 */
	public void setPreferredAxisRangeY(AxisRange range);

	/**
	 * @param listener Add PlotListener listener, to be notified when the plot
	 *        changes.
	 */
	public void addPlotListener(PlotListener listener);

	/**
	 * @param listener Remove PlotListener listener from the list of objects
	 *        that are notified when the plot changes.
	 */
	public void removePlotListener(PlotListener listener);

	/**
	 * Redeclared from ClcObject so that every plot implementation must provide it. The
	 * implementations here return a fixed string per type, not a value built from the runtime
	 * class. MAScatterPlot returns its own qualified name, and XYScatterPlotImpl returns the
	 * qualified name of the XYScatterPlot interface rather than of the implementing class.
	 * Subclasses that do not override it, such as the projection and correlation plots in
	 * PrincipalComponent, report their parent's key.
	 */
	@Override
	public String getClassKey();

	/**
	 * Set the title of the x-axis for a single series of data, as opposed to
	 * for the graph in general.
	 * 
     * @param seriesNumber The series to set the title for. This refers to
	 *        indices in the list of DataSeries in this graph.
	 * @param title The title to set for the x-axis.
	 * @see #setDataSeriesName(int, String)
	 */
	public void setXTitle(int seriesNumber, String title);

	/**
	 * Set the title of the y-axis for a single series of data, as opposed to
	 * for the graph in general.
	 * 
     * @param seriesNumber The series to set the title for. This refers to
	 *        indices in the list of DataSeries in this graph.
	 * @param title The title to set for the y-axis.
	 * @see #setDataSeriesName(int, String)
	 */
	public void setYTitle(int seriesNumber, String title);

	/**
	 * Should the legend be shown even if the plot only contains one series and
	 * if the title of the series and the title of the plot are the same?
	 * 
	 * @return true if the legend should be shown regardless of how many series
	 *         are in the plot
	 */
	public boolean alwaysShowLegend();

	/**
	 * Should outliers be shown for plots supporting them?
	 * 
     * @return true if outliers should be shown in appropriate plots.
	 */
	public boolean showOutliers();

}
