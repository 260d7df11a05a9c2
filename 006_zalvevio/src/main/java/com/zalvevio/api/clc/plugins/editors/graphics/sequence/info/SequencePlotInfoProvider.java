/*
 * Plot info provider whose model is narrowed to SequencePlotInfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface SequencePlotInfoProvider extends PlotInfoProvider {
	public SequencePlotInfoProviderModel getInfoProviderModel();
}
