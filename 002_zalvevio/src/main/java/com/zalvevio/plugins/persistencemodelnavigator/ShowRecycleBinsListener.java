package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that toggles the visibility of recycle bins for the current navigator.
 */
final class ShowRecycleBinsListener implements ActionListener {
	final WorkbenchManager manager;
	ShowRecycleBinsListener(WorkbenchManager manager) {
		this.manager = manager;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Acts on whichever navigator is current at click time. toggleRecycleBins ignores
		// navigators that are not PersistenceModelNavigators.
		RecycleBinMenu.toggleRecycleBins(manager.getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator());
	}
}
