/*
 * Deferred focus request: it gives focus back to the stored component only if one was given and
 * the controller's container is still the workspace's current objects container.
 */
package com.zalvevio.framework.editor;

import javax.swing.JComponent;

class RequestFocusTask implements Runnable {

	private final SettingsPanelController controller;
	private final JComponent currentFocus;
	
	RequestFocusTask(final SettingsPanelController controller, final JComponent currentFocus) {
		this.controller = controller;
		this.currentFocus = currentFocus;
	}
	
	@Override
	public void run() {
		if(controller.container==controller.tabbedArea.manager.getWorkspaceManager().getCurrentObjectsContainer() && currentFocus!=null) {
			currentFocus.requestFocus();
		}
	}
}
