package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;

import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/*
 * This class refreshes the toolbox menu, adding the base menuitems and all registered toolboxes.
 */

class ToolboxMenuRefresher implements Runnable {
	final ToolboxTabMenuManager manager;
	
	ToolboxMenuRefresher(final ToolboxTabMenuManager manager) {
		this.manager = manager;
	}

	public void run() {
		
		// Throws if the toolbox menu is missing.
		final JMenu toolboxMenu = manager.findToolboxMenu();

		// remove the old items in the menu
		toolboxMenu.removeAll();

		// add all the base menuitems
		final Iterator it = StaticActionGroupDefinitions.VIEW_TOOLBOX_TAB_GROUP.getMenuItems().iterator();
		while (it.hasNext()) {
			final JMenuItem tmpItem = (JMenuItem) it.next();
			toolboxMenu.add(tmpItem);
		}

		// add all the currently registered menuitems in a menudescription
		for (ToolboxTabManager.ClcToolboxTabDescription desc : manager.descriptions) {
			// Added after the base items, in registration order, through the same path as a single
			// registration.
			manager.appendTabMenuItem(toolboxMenu, desc);
		}
	}
}
