/*
 * A scatter plot that adds an optional array of data point names to AbstractPlot and serializes
 * through MAScatterPlotValue. writeReplace fills the value with the base plot state and then the
 * names, and restoreState reads them back in the same order.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.MAScatterPlotValue;

import java.io.ObjectStreamException;

public class MAScatterPlot extends AbstractPlot implements Replaceable{

	private static final long serialVersionUID = 5420173354887153844L;

	/**
	 * The setter, the getter and serialization all pass this same array reference along, and no
	 * copy is made here.
	 */
	private String[] dataPointNames;

	public MAScatterPlot(String title){
		super(title);
	}

	@Deprecated
	public MAScatterPlot(){}

	/** {@inheritDoc} */
	public Object writeReplace() throws ObjectStreamException {
		MAScatterPlotValue obj = new MAScatterPlotValue();
		super.writeReplaceAbstractPlot(obj);
		obj.dataPointNames = dataPointNames;
		return obj;
	}

	/** {@inheritDoc} */
	public void restoreState(Object obj) throws ObjectStreamException {
		MAScatterPlotValue val = (MAScatterPlotValue)obj;
		super.restoreStateAbstractPlot(val);
		this.dataPointNames = val.dataPointNames;
	}

	public void setDataPointNames(String[] names){
		this.dataPointNames = names;
	}

	public String[] getDataPointNames(){
		return this.dataPointNames;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.datatypes.graph.MAScatterPlot";
	}

	@Override
	public String toString(){
		return "MAScatterPlot[" + getTitle() + "]";
	}
}
