/*
 * MA scatter plot that adds an array of data point names to the AbstractPlot state. The names
 * travel through MAScatterPlotValue on save and restore, and are exposed through an accessor.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.ma.MAScatterPlotAccessor;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.MAScatterPlotValue;

import java.io.ObjectStreamException;

public class MAScatterPlot
	extends AbstractPlot
	implements Replaceable, MAScatterPlotAccessibleObject {

	private static final long serialVersionUID = 5420173354887153844L;

	public MAScatterPlot ( String title ) {
		super ( title );
	}

	public MAScatterPlot () {
		super();
	}

	public Object writeReplace () throws ObjectStreamException {
		MAScatterPlotValue mspv = new MAScatterPlotValue ();
		super.writeReplaceAbstractPlot ( mspv );
		// Stores the same array reference, not a copy, so later changes to the array also show in
		// the value object.
		mspv.dataPointNames = this.dataPointNames;
		return mspv;
	}

	public void restoreState ( Object obj ) throws ObjectStreamException {
		MAScatterPlotValue mspv = (MAScatterPlotValue)obj;
		super.restoreStateAbstractPlot ( mspv );
		this.dataPointNames = mspv.dataPointNames;
	}

	public String getClassKey () {
		return "com.zalvevio.api.clc.datatypes.graph.MAScatterPlot";
	}

	public String toString () {
		return "MAScatterPlot[" + getTitle () + "]";
	}

	@Override
	public MAScatterPlotAccessor getPlotAccessor () {
		// Each call returns a new accessor. It reads names from this plot at call time, so names
		// set later are visible through it.
		return new MAScatterPlotAsMAScatterPlotAccessor ();
	}

	private String[] dataPointNames;

	public void setDataPointNames (String[] dataPointNames) {
		this.dataPointNames = dataPointNames;
	}
	
	public String[] getDataPointNames () {
		return dataPointNames;
	}

	private class MAScatterPlotAsMAScatterPlotAccessor
		extends PlotAsPlotAccessor
		implements MAScatterPlotAccessor {

		public MAScatterPlotAsMAScatterPlotAccessor () {
			super(MAScatterPlot.this);
		}

		@Override
		public String[] getDataPointNames () {
			return MAScatterPlot.this.getDataPointNames ();
		}

	}

	@Override
	public MAScatterPlotAccessor getMAScatterPlotAccessor() {
		// Returns the same kind of accessor as getPlotAccessor, already typed as
		// MAScatterPlotAccessor.
		return getPlotAccessor();
	}

}
