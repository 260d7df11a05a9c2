/*
 * Side-panel model for label background settings, collapsed by default. It keeps no state of its
 * own: it saves an empty State, ignores loaded state and does nothing on factory reset.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;

public class BackgroundSettingsModel extends NodeSettingsModel {
	public BackgroundSettingsModel(NodeLayoutModel nodeLayoutModel) {
		super(nodeLayoutModel);
		setTitle("Background settings");
		setExpanded(false);
	}
	
	public String getId() {
		return "BackgroundSettings";
	};

	public void setToFactory() {
	}

	@Override
	protected State saveModel() {
		return new State();
	}

	@Override
	protected void loadModel(State state) {}
}
