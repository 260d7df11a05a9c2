/*
 * A contract for registering toolbox tab classes, listing them as descriptions that create a tab
 * instance for a given workspace, and notifying listeners for each tab added.
 */
package com.zalvevio.api.clc.framework.workspace.toolbox;

import com.zalvevio.api.free.framework.workspace.Workspace;

import java.util.Collection;

public interface ToolboxTabManager {
	void registerToolboxTabClass(Class<? extends ClcToolboxTab> tab);

	Collection<ClcToolboxTabDescription> getToolboxTabDescriptions();

	void addToolboxTabChangedListener(ToolboxTabsChangedListener listener);

	void removeToolboxTabChangedListener(ToolboxTabsChangedListener listener);

	public static interface ToolboxTabsChangedListener {
		void toolboxTabAdded(ClcToolboxTabDescription tabDescription);
	}

	public static interface ClcToolboxTabDescription {
		ClcToolboxTab getTabInstance(Workspace workspace);
		Class<? extends ClcToolboxTab> getToolboxTabClass();
	}
}
