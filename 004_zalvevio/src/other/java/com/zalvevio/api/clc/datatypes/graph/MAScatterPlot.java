package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.MAScatterPlotValue;

import java.io.ObjectStreamException;

/**
 * A plot type for presenting data point pairs in an xy coordinate system.
 * 
 * @see XYScatterPlot
 */
public class MAScatterPlot extends AbstractPlot implements Replaceable
{

	/**
	 * Same value as in XYScatterPlotImpl. Each class keeps its own serialization stream, so the
	 * two numbers never meet.
	 */
	private static final long serialVersionUID = 5420173354887153844L;

	private String[] dataPointNames;

	/**
	 * Creates a new xy plot with the given title.
	 * 
     * @param title The title of the graph.
	 */
	public MAScatterPlot(String title)
	{
		super(title);
	}

	public MAScatterPlot()
	{
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		// Serialized as an MAScatterPlotValue. Subclasses that do not override this, such as the
		// projection and correlation plots, are written in this same form.
		MAScatterPlotValue value = new MAScatterPlotValue();
		super.writeReplaceAbstractPlot(value);
		// The names array is shared by reference with the value object, not copied.
		value.dataPointNames = this.dataPointNames;

		return value;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException
	{
		MAScatterPlotValue value = (MAScatterPlotValue) state;
		super.restoreStateAbstractPlot(value);
		this.dataPointNames = value.dataPointNames;
	}

	/**
	 * Set the names of the datapoints.
	 */
	public void setDataPointNames(String[] dataPointNames)
	{
		this.dataPointNames = dataPointNames;
	}

	/**
	 * Get the names of the data points in this scatter plot.
	 * 
	 * @return An array of the names of the datapoints, or null if none are set.
	 */
	public String[] getDataPointNames()
	{
		return dataPointNames;
	}

	@Override
	public String getClassKey()
	{
		// Fixed key. Subclasses inherit it unless they override this method.
		return "com.zalvevio.api.clc.datatypes.graph.MAScatterPlot"; //$NON-NLS-1$
	}

	@Override
	public String toString()
	{
		return "MAScatterPlot[" + getTitle() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
