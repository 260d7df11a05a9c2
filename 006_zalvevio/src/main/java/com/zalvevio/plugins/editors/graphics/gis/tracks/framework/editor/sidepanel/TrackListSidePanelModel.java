/*
 * Declares a side panel that exposes a list of per-track side panel models and a reset to factory
 * settings. The panel's id is its title.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.util.List;

public abstract class TrackListSidePanelModel extends SidePanelModel {

	public TrackListSidePanelModel(String title) {
		super(title);
	}

	public abstract List<TrackSidePanelModel> getSubmodels();

	public abstract void setToFactory();

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}

	@Override
	public String getId() {
		return this.getTitle();
	}
}
