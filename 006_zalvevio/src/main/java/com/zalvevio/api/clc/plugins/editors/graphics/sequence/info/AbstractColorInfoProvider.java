/*
 * Gives a color provider one gradient chooser panel for foreground and one for background, each
 * bound to the matching gradient model of its model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;

public abstract class AbstractColorInfoProvider<T extends AbstractColorInfoProviderModel> extends AbstractInfoProvider<T> {

	protected ParameterPanel fgColorPanel;
	protected ParameterPanel bgColorPanel;

	public AbstractColorInfoProvider(WorkbenchManager manager, T infoProviderModel) {
		super(manager, infoProviderModel);
		// Each chooser edits the model's gradient object itself, so a choice made in the panel
		// reaches the model's gradient listener without further wiring.
		fgColorPanel = new ParameterPanel();
		fgColorPanel.addPair(new GradientChooser(infoProviderModel.getFgColorModel()));
		bgColorPanel = new ParameterPanel();
		bgColorPanel.addPair(new GradientChooser(infoProviderModel.getBgColorModel()));
	}

	public Component getFgColorComponent() {
		return fgColorPanel;
	}
	
	public Component getBgColorComponent() {
		return bgColorPanel;
	}
}
