/*
 * Shows or hides a toolbox tab in the current workspace when its checkbox menu item is clicked,
 * using the item's selected state after Swing has toggled it.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxView;
import com.zalvevio.api.free.framework.workspace.WorkspaceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

class ToolboxTabItemListener implements ActionListener {
	final WorkspaceManager workspaceManager;
	final JCheckBoxMenuItem item;
	final ToolboxTabManager.ClcToolboxTabDescription tabDesc;
	final ToolboxTabMenuManager menuManager;

	ToolboxTabItemListener(final ToolboxTabMenuManager menuManager,
	                       final WorkspaceManager workspaceManager,
	                       final JCheckBoxMenuItem item,
	                       final ToolboxTabManager.ClcToolboxTabDescription tabDesc) {
	  this.menuManager = menuManager;
		this.workspaceManager = workspaceManager;
		this.item = item;
		this.tabDesc = tabDesc;
	}

	public void actionPerformed(ActionEvent e) {
		// The view is looked up on each click rather than stored, so the action targets whichever
		// workspace is current at that moment.
		ToolboxView tbView = workspaceManager.getCurrentWorkspace().getWorkspaceView().getCalculationPanel();
		// A checked item means the tab should be visible, and an unchecked item hides it.
		if (item.isSelected())
			tbView.showToolboxTab(tabDesc);
		else
			tbView.hideToolboxTab(tabDesc);
	}

}
