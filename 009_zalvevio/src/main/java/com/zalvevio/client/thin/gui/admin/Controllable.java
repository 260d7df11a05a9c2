package com.zalvevio.client.thin.gui.admin;

/**
 * Interface for configuration classes which can be disabled.
 */
public interface Controllable {
	public void setEnabled(boolean enabled);
}
