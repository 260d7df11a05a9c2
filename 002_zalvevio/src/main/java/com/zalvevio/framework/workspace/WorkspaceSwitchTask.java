package com.zalvevio.framework.workspace;

import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.Workspace;

/*
 * This task updates the current container, fires the workspace-listeners and notifies the old and
 * the new workspace when the current workspace held in the WorkspaceController has changed.
 */
class WorkspaceSwitchTask implements Runnable {
	final CurrentObjectsContainer container;
	final Workspace oldWorkspace;
	final WorkspaceController controller;
	
	WorkspaceSwitchTask(WorkspaceController controller, final CurrentObjectsContainer container, final Workspace oldWorkspace) {
		this.controller = controller;
		this.container = container;
		this.oldWorkspace = oldWorkspace;
	}
	/**
	 * Order matters: the container is set first, then the listeners run, and only then are the
	 * workspaces notified.
	 */
	public void run() {
		controller.containerChanged(container);
		controller.fireCurrentWorkspaceChanged(oldWorkspace);
		
		// fire becameCurrentWorkspace/noLongerCurrentWorkspace if the current workspace changed when switching
		// workspaces 
		if (oldWorkspace != controller.getCurrentWorkspace()) {
			// The comparison is by identity, so switching back to the same instance fires neither
			// callback. oldWorkspace must be non-null whenever it differs from the current
			// workspace.
			oldWorkspace.noLongerCurrentWorkspace();
			controller.getCurrentWorkspace().becameCurrentWorkspace();			
		}
	}
}
