package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

/**
 * Names a navigator of a workspace, for instance as the data of a drag from the navigator. The
 * navigator is looked up again by its workspace name and class key when it is needed.
 */
public final class NavigatorInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String workspaceName;
	private final String navigatorKey;

	public NavigatorInfo(Workspace workspace, Navigator navigator) {
		this.workspaceName = workspace.getName();
		this.navigatorKey = navigator.getClassKey();
	}

	/**
	 * @return the navigator, or null when its workspace no longer exists
	 */
	public Navigator getNavigator(WorkbenchManager manager) {
		Workspace workspace = manager.getWorkspaceManager().getWorkspaceByName(workspaceName);
		if (workspace == null) {
			return null;
		}
		return workspace.getNavigator(navigatorKey);
	}
}
