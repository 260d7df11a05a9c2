/*
 * Declares the layout options of a side panel as abstract getters and setters that a subclass must
 * back: frame lock, ticks, vertical ruler and expanded regions. It also declares a reset to
 * factory settings.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public abstract class LayoutSidePanelModel extends SidePanelModel {

	public abstract boolean isFrameLocked();

	public abstract boolean isShowTicks();

	public abstract boolean isShowVerticalRuler();

	public abstract boolean isShowExpandedRegions();

	public abstract void setFrameLocked(boolean frameLocked);

	public abstract void setShowTicks(boolean showTicks);

	public abstract void setShowVerticalRuler(boolean showVerticalRuler);
	
	public abstract void setShowExpandedRegions(boolean showExpandedRegions);

	public abstract void setToFactory();

	public LayoutSidePanelModel(String title) {
		super(title);
	}

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}

	/**
	 * The id is the title, so two layout panels with the same title share one id.
	 */
	@Override
	public String getId() {
		return this.getTitle();
	}
}
