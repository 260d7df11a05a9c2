/*
 * A scatter plot that adds optional data point names to AbstractPlot and serializes through
 * XYScatterPlotValue. writeReplace stores the base plot state and then the names. restoreState
 * casts its argument and reads back in that order, so an argument of any other type throws
 * ClassCastException.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.XYScatterPlotValue;

import java.io.ObjectStreamException;

public final class XYScatterPlotImpl extends AbstractPlot implements Replaceable, XYScatterPlot {

	private static final long serialVersionUID = 5420173354887153844L;

	/**
	 * The setter, the getter and serialization keep this same array reference, and no copy is
	 * taken.
	 */
	private String[] dataPointNames;

	public XYScatterPlotImpl(String title){
		super(title);
	}

	@Deprecated
	public XYScatterPlotImpl(){}

	/** {@inheritDoc} */
	public Object writeReplace() throws ObjectStreamException {
		XYScatterPlotValue obj = new XYScatterPlotValue();
		super.writeReplaceAbstractPlot(obj);
		obj.dataPointNames = dataPointNames;
		return obj;
	}

	/** {@inheritDoc} */
	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		XYScatterPlotValue val = (XYScatterPlotValue)obj;
		super.restoreStateAbstractPlot(val);
		this.dataPointNames = val.dataPointNames;
	}

	public void setDataPointNames(String[] names){
		this.dataPointNames = names;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getDataPointNames(){
		return this.dataPointNames;
	}

	@Override
	public String getClassKey() {
		// The key names the XYScatterPlot interface instead of this implementing class.
		return "com.zalvevio.api.clc.datatypes.graph.XYScatterPlot";
	}

	@Override
	public String toString(){
		return "ScatterPlot[" + getTitle() + "]";
	}
}
