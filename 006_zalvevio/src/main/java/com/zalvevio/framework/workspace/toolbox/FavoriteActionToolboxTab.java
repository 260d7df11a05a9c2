/*
 * Toolbox tab showing the favorites tree, built for the workspace given at construction and saved
 * under its own settings key.
 */
package com.zalvevio.framework.workspace.toolbox;

import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.tree.favorites.FavoriteActionTree;

public class FavoriteActionToolboxTab extends CommonActionToolboxTab {

	public static final String FAVORITES_TAB = "Favorites";

	private static final String UKEY_ACTIONTREESTATE = "favoritestate";

	/**
	 * Kept only so createToolboxActionTree can pass it to the FavoriteActionTree it builds.
	 */
	private Workspace workspace;

	public FavoriteActionToolboxTab(WorkbenchManager manager, Workspace workspace) {
		super(manager);
		
		this.workspace = workspace;
	}

	@Override
	public String getTabTitle() {
		return FAVORITES_TAB;
	}

	@Override
	public String getTabSettingsKey() {
		return UKEY_ACTIONTREESTATE;
	}

	@Override
	public FavoriteActionTree createToolboxActionTree(WorkbenchManager manager) {
		return new FavoriteActionTree(manager, workspace);
	}
}
