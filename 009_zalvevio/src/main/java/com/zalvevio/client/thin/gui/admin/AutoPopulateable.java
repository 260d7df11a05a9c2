package com.zalvevio.client.thin.gui.admin;

/**
 * Panel which can be automatically loaded.
 */
public interface AutoPopulateable {
	public void autoPopulate();

	public void setAutoUpdate(boolean autoUpdate);
}
