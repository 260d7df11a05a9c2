package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.AbstractMetadataLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.LegendHelper;
import com.zalvevio.api.free.editors.framework.MouseMode;

/**
 * Editor model providing the necessary information to make a tree
 * legend.
 * 
 */
public interface LegendDisplayEditorModel {

	/**
	 * Get the height to use in the metadata layout.
	 */
	public int getEditorHeight();

	/**
	 * Get the width to use in the metadata layout.
	 */
	public int getEditorWidth();

	/**
	 * Get the zoom factor to use in the metadata layout.
	 */
	public double getZoomFactor();

	/**
	 * Get the metadata layout model corresponding to this editor.
	 */
	public AbstractMetadataLayoutModel getMetadataLayoutModel();

	/**
	 * Get the legend helper to be used for text sizes of categories and units.
	 */
	public LegendHelper getLegendHelper();

	/**
	 * Get the current mouse mode.
	 */
	public MouseMode getMouseMode();

	/**
	 * Gets the horizontal view port position.
	 */
	public double getHorizontalViewPosition();

	/**
	 * Gets the vertical view port position.
	 */
	public double getVerticalViewPosition();

	/**
	 * Gets the width of the surrounding scroll pane
	 */
	public int getScrollPaneWidth();

	/**
	 * Sets the current mouse mode.
	 */
	public void setMouseMode(MouseMode mode);

	/**
	 * Whether the legend node is part of the drawn output. SvgTreeEditor returns its own flag
	 * here, which is true unless setIncludeLegendNode changes it.
	 */
	public boolean includeLegendNode();
}
