/*
 * Declares a side panel whose content a subclass provides as a Swing component from
 * getPropertySheet and can reset with setToFactory. The panel's id is its title.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import javax.swing.JComponent;

public abstract class TrackSidePanelModel extends SidePanelModel {

	public abstract JComponent getPropertySheet();

	public abstract void setToFactory();

	public TrackSidePanelModel(String title) {
		super(title);
	}

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}

	@Override
	public String getId() {
		return this.getTitle();
	}
}
