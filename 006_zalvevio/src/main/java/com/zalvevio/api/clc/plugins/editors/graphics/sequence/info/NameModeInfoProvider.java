/*
 * Info provider whose model exposes name mode settings through NameModeInfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface NameModeInfoProvider extends InfoProvider {

	public NameModeInfoProviderModel getInfoProviderModel();
}
