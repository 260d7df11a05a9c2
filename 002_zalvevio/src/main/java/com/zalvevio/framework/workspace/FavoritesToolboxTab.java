/*
 * Toolbox tab that shows favorite actions, built from a tree bound to the current workspace.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.clc.framework.action.tree.AbstractActionToolboxTab;
import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.tree.favorites.FavoriteActionTree;

public class FavoritesToolboxTab extends AbstractActionToolboxTab
{
	public FavoritesToolboxTab( WorkbenchManager manager )
	{
		super( manager );
	}

	public String getTabTitle()
	{
		return "Favorites";
	}

	public String getTabSettingsKey()
	{
		// This key differs from the plain toolbox tab's key, so the two tabs do not share it.
		return "favoritestate";
	}

	public ActionTree createToolboxActionTree( WorkbenchManager manager )
	{
		// The workspace is read when the tree is created, so the tree stays tied to that
		// workspace.
		return new FavoriteActionTree( manager, manager.getWorkspaceManager().getCurrentWorkspace() );
	}
}
