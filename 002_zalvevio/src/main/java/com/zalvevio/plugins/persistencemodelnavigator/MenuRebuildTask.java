package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Collection;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Used to rebuild the locations menu of the main frame, 
 * adding the item that toggles recycle bin visibility.
 */
final class MenuRebuildTask implements Runnable {

	final WorkbenchManager manager;

	MenuRebuildTask(WorkbenchManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		JMenu fileLocationsMenu = RecycleBinMenu.getLocationsMenu(manager);
		// Cleared first so that repeated rebuilds do not duplicate entries.
		fileLocationsMenu.removeAll();

		// Which location menu items should be added 

		Collection<JMenuItem> newMenuItems = (Collection<JMenuItem>) (Collection) StaticActionGroupDefinitions.FILE_LOCATION_ACTIONS_GROUP.getMenuItems();
		for (JMenuItem mi : newMenuItems) {
			fileLocationsMenu.add(mi);
		}

		// Always appended last, and it is the same shared item on every rebuild.
		fileLocationsMenu.add(RecycleBinMenu.getShowAllRecycleBinsItem(manager));
	}
}
