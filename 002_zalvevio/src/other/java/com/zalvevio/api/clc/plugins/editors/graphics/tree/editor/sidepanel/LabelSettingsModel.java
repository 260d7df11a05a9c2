/*
 * Supplies the title, the ID and the collapsed start state for the label settings section, and
 * adds no saved settings of its own.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;

/**
 * Side panel model for the label settings of the Tree editor.
 */
public class LabelSettingsModel extends NodeSettingsModel {

	public LabelSettingsModel(NodeLayoutModel layoutModel) {
		super(layoutModel);
		setTitle("Label settings");
		setExpanded(false);
	}

	@Override
	public String getId() {
		return "LabelSettings";
	}

	@Override
	public void setToFactory() {
	}

	@Override
	protected State saveModel() {
		// Returns an empty State, and loadModel ignores its input, so this subclass adds nothing
		// when saving or loading.
		return new State();
	}

	@Override
	protected void loadModel(State state) {
	}
}
