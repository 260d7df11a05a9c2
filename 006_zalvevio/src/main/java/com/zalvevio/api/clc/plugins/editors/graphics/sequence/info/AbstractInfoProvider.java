/*
 * Common base for info providers. It holds the workbench manager and the model. It exposes an
 * optional info panel and gives defaults: no tooltip and a graph label of "Show".
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

public abstract class AbstractInfoProvider<T extends InfoProviderModel> implements InfoProvider {
	
	private final WorkbenchManager manager;
	/**
	 * Null unless a subclass sets it, so getComponent may return null.
	 */
	protected ParameterPanel infoPanel = null;
	protected final T infoProviderModel;
	
	public AbstractInfoProvider(WorkbenchManager manager, T infoProviderModel) {
		this.manager = manager;
		this.infoProviderModel = infoProviderModel;
	}
	
	@Override
	public T getInfoProviderModel() {
		return infoProviderModel;
	}
	
	protected WorkbenchManager getManager() {
		return manager;
	}

	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public Component getComponent() {
		return infoPanel;
	}

	public String getGraphLabel() {
		return "Show";
	}
}
