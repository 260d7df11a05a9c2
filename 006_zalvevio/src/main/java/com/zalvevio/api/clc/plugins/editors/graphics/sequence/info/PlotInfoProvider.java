/*
 * Info provider whose model is narrowed to PlotInfoProviderModel for plot settings.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface PlotInfoProvider extends InfoProvider {
	public PlotInfoProviderModel getInfoProviderModel();
}
