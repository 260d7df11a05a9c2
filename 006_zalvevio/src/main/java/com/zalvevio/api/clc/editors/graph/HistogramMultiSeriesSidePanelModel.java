/*
 * Multi-series side panel model that only adds a typed accessor for the current series model; its
 * constructor passes every argument to the superclass unchanged.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

/**
 * The MultiSeriesSidePanelModel that handles HistogramSingleSeriesSidePanelModel.
 */
public class HistogramMultiSeriesSidePanelModel
		extends MultiSeriesSidePanelModel {

	public HistogramMultiSeriesSidePanelModel(
			final String title,
			final String[] sampleNames,
			final SingleSeriesSidePanelModel[] sampleModels,
			final Plotable plotable, final PlotAccessor plotAccessor
	) {
		super(
				title,
				sampleNames, sampleModels,
				plotable, plotAccessor
		);
	}

	public HistogramSingleSeriesSidePanelModel
			getCurrentHistogramModel() {
		// The cast fails with a ClassCastException if the current model is not a
		// HistogramSingleSeriesSidePanelModel, so the series models passed in must be of that
		// type.
		return (HistogramSingleSeriesSidePanelModel)
				(super.getCurrentModel());
	}

}
