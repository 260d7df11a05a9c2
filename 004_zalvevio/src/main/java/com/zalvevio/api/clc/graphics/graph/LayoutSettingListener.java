package com.zalvevio.api.clc.graphics.graph;

/**
 * A callback interface for getting notified when a layout setting that might
 * affect the drawing parameters of a node has been changed.
 */
public interface LayoutSettingListener {
	/**
	 * Notifies the user of this interface that a layout setting has been
	 * changed.
	 */
	void onLayoutSettingsChanged();
}
