package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;

import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Rebuilds the whole workspace menu from the controller's workspace list. It runs as a Runnable so
 * it can be queued.
 */
class WorkspaceMenuUpdater implements Runnable {
	final WorkspaceController controller;
	

	WorkspaceMenuUpdater(final WorkspaceController controller) {
		this.controller = controller;
	}

	public void run() {

		final JMenu workspaceMenu = controller.getWorkspaceMenu();

		// Running this before the menu exists is an error rather than a silent no-op.
		if (workspaceMenu == null)
			throw new IllegalStateException("Menu not initialized yet");

		// clean up the old menuitems (listeners not removed)
		workspaceMenu.removeAll();


		// Mnemonic keys correspond to the keys 1 to 9, then 0
		final int[] mnemonicKeys = { KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3,
				KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7, KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_0 };

		// add the new menuitems
		int mnemonicNumber = 0;
		for (final Workspace w : controller.workspaces) {
			JCheckBoxMenuItem tmpItem = new JCheckBoxMenuItem(w.getName());
			tmpItem.addActionListener(new WorkspaceMenuItemListener(this, w));
			// The current workspace must be non-null while any workspace is listed, since equals
			// is called on it.
			if (controller.getCurrentWorkspace().equals(w))
				tmpItem.setSelected(true);

			// don't make the mnemonicnumber exceed the size
			if (mnemonicNumber < mnemonicKeys.length) {
				tmpItem.setMnemonic(mnemonicKeys[mnemonicNumber]);

				// increment the mnemonicnumber so that a menuitem-number is not
				// reused
				mnemonicNumber++;
			}

			workspaceMenu.add(tmpItem);

		}

		// The separator is added even when there are no workspaces, so the top group always
		// follows one.
		workspaceMenu.addSeparator();


		// Add the items of the workspace top group.
		final Iterator actionItemIterator = StaticActionGroupDefinitions.WORKSPACE_TOP_GROUP.getMenuItems().iterator();
		while (actionItemIterator.hasNext()) {
			final JMenuItem i = (JMenuItem) actionItemIterator.next();
			workspaceMenu.add(i);
		}

		workspaceMenu.validate();

	}

}
