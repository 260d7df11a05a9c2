/*
 * Color scheme base that offers no settings UI: both color component getters return null.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

public abstract class AbstractColorSchemeInfoProvider<T extends AbstractColorSchemeInfoProviderModel> extends AbstractInfoProvider<T> implements SequenceColorInfoProvider {

	public AbstractColorSchemeInfoProvider(WorkbenchManager manager, T infoProviderModel) {
		super(manager, infoProviderModel);
	}

	@Override
	public Component getFgColorComponent() {
		return null;
	}

	@Override
	public Component getBgColorComponent() {
		return null;
	}
}
