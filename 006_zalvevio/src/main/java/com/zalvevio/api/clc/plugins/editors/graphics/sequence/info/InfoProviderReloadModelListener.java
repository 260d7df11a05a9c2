package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

/**
 * Notified when an info provider model should be reloaded.
 */
public interface InfoProviderReloadModelListener {
	/**
	 * No argument names the model, so the listener must already hold a reference to it.
	 */
	public void reloadModel();
}
