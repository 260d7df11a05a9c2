package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

/** An info provider of plots for an alignment */
public interface AlignmentPlotInfoProvider extends PlotInfoProvider
{

	/**
	 * Narrows the return type to the alignment plot model, so no cast is needed.
	 */
	@Override
	AlignmentPlotInfoProviderModel getInfoProviderModel();
}
