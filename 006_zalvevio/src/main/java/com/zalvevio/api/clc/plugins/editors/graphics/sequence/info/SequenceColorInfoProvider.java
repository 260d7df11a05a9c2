/*
 * Color info provider whose model is narrowed to SequenceColorInfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface SequenceColorInfoProvider extends ColorInfoProvider {
	public SequenceColorInfoProviderModel getInfoProviderModel();
}
