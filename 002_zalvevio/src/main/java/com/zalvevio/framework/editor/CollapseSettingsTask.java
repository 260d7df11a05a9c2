/*
 * Runnable that collapses the controller's editor settings panel, then has the controller redo its
 * layout so the change shows.
 */
package com.zalvevio.framework.editor;

class CollapseSettingsTask implements Runnable {

	private final SettingsPanelController controller;
	
	CollapseSettingsTask(final SettingsPanelController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		this.controller.container.setEditorSettingsPanelExpanded(false);
		this.controller.updateLayout();
	}
}
