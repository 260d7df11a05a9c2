package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.framework.workspace.Workspace;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 
 * 
 * One WorkspaceMenuItemListener instance is made by the WorkspaceMenuUpdater for every workspace
 * in the list of workspaces.
 * 
 * 
 */
class WorkspaceMenuItemListener implements ActionListener {

	final WorkspaceMenuUpdater menuUpdater;
	final Workspace workspace;

	WorkspaceMenuItemListener(WorkspaceMenuUpdater menuUpdater, Workspace workspace) {
		// initialize variables
		this.menuUpdater = menuUpdater;
		this.workspace = workspace;
	}

	public void actionPerformed(ActionEvent e) {
		
		// The workspace is looked up again by the name captured at construction, not through the
		// held instance.
		menuUpdater.controller.workbenchManager.getWorkspaceManager().setCurrentWorkspace(workspace.getName());

	}

}
