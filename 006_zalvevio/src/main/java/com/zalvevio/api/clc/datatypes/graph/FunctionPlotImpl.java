/*
 * A plot of data series with two flags, histogram and discrete drawing, that change its default
 * axis ranges and whether x labels are used. In histogram mode the x range runs over bar indices
 * of the first series, and the y range is built from zero and the global maximum y. Otherwise
 * AbstractPlot's defaults apply. Serialization goes through FunctionPlotValue via writeReplace and
 * restoreState, which also accepts a GraphDataValue. Each getPlotAccessor call returns a new inner
 * accessor that reads the flags from this plot.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.clc.graphics.function.FunctionPlotAccessor;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.FunctionPlotValue;
import com.zalvevio.data.bioinformatics.graph.GraphDataValue;

import java.io.ObjectStreamException;

/**
 * Data for a single graph.
 */
public class FunctionPlotImpl extends AbstractPlot implements Replaceable, FunctionPlot {

	private static final long serialVersionUID = 5420173354887153844L;

	// -----------------------------------------------------------
	// Member vars
	// -----------------------------------------------------------
	private boolean isHistogram = false;
	/**
	 * When true, points are drawn discretely; together with isHistogram it also gates the use of x
	 * labels.
	 */
	private boolean drawDiscrete = false;

	// -----------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------
	public FunctionPlotImpl(String title) {
		super(title);
	}

	@Override
	public final void setHistogram(boolean isHistogram) {
		this.isHistogram = isHistogram;
	}

	@Override
	public final boolean isHistogram() {
		return isHistogram;
	}

	@Override
	protected AxisRange getDefaultPreferredAxisRangeX() {
		if (isHistogram) {
			// The check runs before the range is built from the first series alone.
			FunctionPlotAsserts.assertHistogramsHaveSameDomains();
			// The range covers bar indices, not x values: a first series of length 6 gives 0..5,
			// and no series or an empty one gives 0..0 because of Math.max.
			return AxisRange.createRange(0.0, Math.max(0, (getSeriesCount() == 0 ? 0 : getSeries(0).getLength()) - 1));
		} else {
			return super.getDefaultPreferredAxisRangeX();
		}
	}

	@Override
	protected AxisRange getDefaultPreferredAxisRangeY() {
		if (isHistogram) {
			// The range is derived only from the largest y across all series.
			return AxisRange.createNiceBoundaryZeroStartNonEmptyRange(getGlobalMaxY());
		} else {
			return super.getDefaultPreferredAxisRangeY();
		}
	}

	/**
	 * For serialization
	 */
	public FunctionPlotImpl() {
	}

	@Override
	public final boolean isDrawDiscrete() {
		return drawDiscrete;
	}

	public final void setDrawDiscrete(boolean drawDiscrete) {
		this.drawDiscrete = drawDiscrete;
	}

	// -----------------------------------------------------------
	// Implementation of FunctionPlot
	// -----------------------------------------------------------

	@Override
	public FunctionPlotAccessor getPlotAccessor() {
		// A fresh accessor bound to this plot, so later flag changes are seen through it.
		return new FunctionPlotAsFunctionPlotAccessor();
	}

	// -----------------------------------------------------------
	// Implementation of Replaceable
	// -----------------------------------------------------------
	protected final void writeReplaceFunctionPlot(FunctionPlotValue value) throws ObjectStreamException {
		// Base plot fields are written first, then the two flags; restoreStateFunctionPlot reads
		// them back in the same order.
		super.writeReplaceAbstractPlot(value);
		value.isHistogram = isHistogram;
		value.drawDiscrete = drawDiscrete;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		FunctionPlotValue value = new FunctionPlotValue();
		writeReplaceFunctionPlot(value);
		return value;
	}

	protected final void restoreStateFunctionPlot(FunctionPlotValue value) throws ObjectStreamException {
		super.restoreStateAbstractPlot(value);
		this.isHistogram = value.isHistogram;
		this.drawDiscrete = value.drawDiscrete;
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		FunctionPlotValue value;
		// A GraphDataValue is copied field by field into a new FunctionPlotValue so both forms
		// share one restore path; any other type fails the cast.
		if (obj instanceof GraphDataValue) {
			GraphDataValue oldValue = (GraphDataValue) obj;
			value = new FunctionPlotValue();
			value.title = oldValue.title;
			value.dataSeries = oldValue.data;
			value.isHistogram = oldValue.isHistogram;
			value.drawDiscrete = oldValue.drawDiscrete;
		} else {
			value = (FunctionPlotValue) obj;
		}
		restoreStateFunctionPlot(value);
	}

	@Override
	public String getClassKey() {
		// The key names GraphData, not this class.
		return "com.zalvevio.datatypes.graph.GraphData";
	}

	@Override
	public String toString() {
		return "FunctionPlot[" + getTitle() + "]";
	}

	@Override
	protected boolean usesXLabels(DataSeries data) {
		// X labels need histogram or discrete mode and the base class's own test to agree.
		return (isHistogram || drawDiscrete) && super.usesXLabels(data);
	}

	// -----------------------------------------------------------
	// Implementation of FunctionPlotAccessor
	// -----------------------------------------------------------
	private class FunctionPlotAsFunctionPlotAccessor extends PlotAsPlotAccessor implements FunctionPlotAccessor {

		public FunctionPlotAsFunctionPlotAccessor() {
			// Ties the accessor's base part to the enclosing plot.
			super(FunctionPlotImpl.this);
		}

		@Override
		public boolean isHistogram() {
			return FunctionPlotImpl.this.isHistogram();
		}

		@Override
		public boolean isDrawDiscrete() {
			return FunctionPlotImpl.this.isDrawDiscrete();
		}
	}
}
