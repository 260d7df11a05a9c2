package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A scientific 2 dimensional plot in the clc world.
 * A plot can be made up from one or more {@link DataSeries}s
 */
public interface Plot extends ClcObject {

    /**
     * Returns the title of the plot
     */
    public String getTitle();

    /** Sets the title. */
    public void setTitle(String title);
    
    /**
     * Adds one more series to the plot.
     */
    public void addData(DataSeries series);
    
	public void setDataSeriesName(int seriesIdx, String name);
    
    /**
     * Valid indices for getSeries run from 0 to this count minus one.
     */
    public int getSeriesCount();
    
    /**
     * The table models here call this with indices from 0 up to getSeriesCount() minus one.
     */
    public DataSeries getSeries(int idx);
    	
    public double getGlobalMaxX();
    
    public double getGlobalMinX();
    
    public double getGlobalMaxY();
    
    public double getGlobalMinY();

	/**
	 * Returns the preferred X axis range, or null if not defined.
	 */
	public AxisRange getPreferredAxisRangeX();
	
	/**
	 * Returns the preferred Y axis range, or null if not defined.
	 */
	public AxisRange getPreferredAxisRangeY();

	/**
	 * Set the preferred X axis range, or null.
	 */
	public void setPreferredAxisRangeX(AxisRange range);
	
	/**
	 * Set the preferred Y axis range, or null.
	 */
	public void setPreferredAxisRangeY(AxisRange range);

	/**
	 * Add a listener to the model of the plot.
	 */
	public void addPlotListener(PlotListener pl);

	/**
	 * Remove a listener from the model of the plot.
	 */
	public void removePlotListener(PlotListener pl);
	

	/**
	 * Redeclared so that each plot type supplies its own key string.
	 */
	@Override
	public String getClassKey();

	/**
	 * series_id selects which series gets the axis title, with the same indexing as getSeries.
	 */
	public void setXTitle(int series_id, String title);

	public void setYTitle(int series_id, String title);

}
