/*
 * Side panel model for label background settings, built on NodeSettingsModel with the
 * NodeLayoutModel that holds all node settings; it starts collapsed and declares no fields, so
 * reset does nothing and saving yields an empty State.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.State;

public class BackgroundSettingsModel extends NodeSettingsModel{

	/**
	 * Constructor
	 *
	 * @param nodeLayoutModel the nodeLayoutModel containing all the node
	 *                        settings
	 */
	public BackgroundSettingsModel(NodeLayoutModel nodeLayoutModel){
		super(nodeLayoutModel);
		this.setTitle("Background settings");
		this.setExpanded(false);
	}

	@Override
	public String getId(){
		return "BackgroundSettings";
	}

	@Override
	public void setToFactory(){

	}

	@Override
	protected State saveModel() {
		// A new, empty State is returned on each save, so loadModel has no keys to read.
		return new State();
	}

	@Override
	protected void loadModel(State model) {
		//Intentionally empty
	}
}
