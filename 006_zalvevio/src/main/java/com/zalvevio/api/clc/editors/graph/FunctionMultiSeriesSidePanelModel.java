/*
 * Multi-series model whose accessors return the current or an indexed series model cast to
 * FunctionSingleSeriesSidePanelModel. The constructor passes every argument to the superclass
 * unchanged.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;

/**
 * Provides access to function-related {@link FunctionSingleSeriesSidePanelModel} models as well as the common
 * {@link MultiSeriesSidePanelModel} behaviour.
 */
public class FunctionMultiSeriesSidePanelModel extends MultiSeriesSidePanelModel{

	public FunctionMultiSeriesSidePanelModel(
		final String title,
		final String[] names,
		final SingleSeriesSidePanelModel[] models,
		final Plotable plotable,
		final PlotAccessor plotAccessor
	){
		super(title, names, models, plotable, plotAccessor);
	}

	/**
	 * Throws ClassCastException if the current sub-model is not a function model; the same applies
	 * to getFunctionModel.
	 */
	public FunctionSingleSeriesSidePanelModel getCurrentFunctionModel(){
		return (FunctionSingleSeriesSidePanelModel)super.getCurrentModel();
	}

	public FunctionSingleSeriesSidePanelModel getFunctionModel(final int index){
		return (FunctionSingleSeriesSidePanelModel)super.getModel(index);
	}
}
