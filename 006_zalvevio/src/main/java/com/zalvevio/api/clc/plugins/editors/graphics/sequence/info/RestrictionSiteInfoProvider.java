/*
 * Combines graph and name mode providers and narrows the model to
 * RestrictionSiteInfoProviderModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

public interface RestrictionSiteInfoProvider extends GraphInfoProvider, NameModeInfoProvider {
	public RestrictionSiteInfoProviderModel getInfoProviderModel();
}
