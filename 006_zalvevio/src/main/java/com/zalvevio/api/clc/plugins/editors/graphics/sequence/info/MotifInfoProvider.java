/*
 * Combines graph and name mode providers and narrows the model to MotifInfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface MotifInfoProvider extends GraphInfoProvider, NameModeInfoProvider {
	public MotifInfoProviderModel getInfoProviderModel();
}
