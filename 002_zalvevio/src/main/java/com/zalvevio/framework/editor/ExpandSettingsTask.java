/*
 * Counterpart of CollapseSettingsTask: marks the settings panel expanded, then has the controller
 * redo its layout.
 */
package com.zalvevio.framework.editor;

class ExpandSettingsTask implements Runnable {

	private final SettingsPanelController controller;
	
	ExpandSettingsTask(final SettingsPanelController controller) {
		this.controller = controller;
	}
	
	@Override
	public void run() {
		controller.container.setEditorSettingsPanelExpanded(true);
		controller.updateLayout();
	}
}
