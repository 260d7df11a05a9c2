/*
 * Scatter plot side panel model for PCA plots that widens both axis ranges after a reset of
 * plot-dependent settings. Each axis gets a tenth of its width added on both sides, so a range of
 * 0 to 10 becomes -1 to 11.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

public class PcaScatterPlotSidePanelModel extends MAScatterPlotSidePanelModel {

	public PcaScatterPlotSidePanelModel(final Plotable plotable, final PlotAccessor plotAccessor) {
		super(plotable, plotAccessor);
	}
	
	@Override
	protected void resetPlotDependentSettings() {
		super.resetPlotDependentSettings();
		double rangeX = horRange.getMax() - horRange.getMin();
		double rangeY = verRange.getMax() - verRange.getMin();
		// A zero-width range gets no padding, so the result then depends only on
		// createNonEmptyRange.
		horRange = AxisRange.createNonEmptyRange(horRange.getMin() - 0.1 * rangeX, horRange.getMax() + 0.1 * rangeX);
		verRange = AxisRange.createNonEmptyRange(verRange.getMin() - 0.1 * rangeY, verRange.getMax() + 0.1 * rangeY);
	}
}
