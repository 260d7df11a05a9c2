/*
 * A toolbox context action that adds the entry named by classkey to the favorites tree. init
 * registers it in the toolbox custom action group. execute looks up the action and the action
 * group under that key, finds the favorites tab for the current workspace, and adds whichever of
 * the two exist.
 */
package com.zalvevio.framework.action.tree.favorites;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.framework.action.tree.AbstractActionTreeContextAction;
import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.ToolboxTabManager;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.workspace.FavoritesToolboxTab;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Optional;

/**
 * 
 * Toolbox context action. It makes it possible to add analyses to the favorite tree.
 * 
 */

public class ToolBoxAddToFavoritesAction extends AbstractActionTreeContextAction {

	private static final long serialVersionUID = -2365316909684927116L;

	ToolBoxAddToFavoritesAction() {

	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		getManager().getActionManager().findActionGroup("toolbox_custom_action_group").addAction(this); //$NON-NLS-1$
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.framework.action.tree.favorites.ToolBoxAddToFavoritesAction";
	}

	@Override
	public String getName() {
		return "Add to Favorites";
	} //$NON-NLS-1$

	protected void execute(ActionEvent e) throws Exception {

		ActionManager actionManager = getManager().getActionManager();
		// classkey is the inherited key of the item the action was invoked on; the same key is
		// looked up as an action here and as an action group below.
		ClcAction action = actionManager.getAction(classkey);

		Optional<FavoriteActionTree> favoriteActionTree = Optional.empty();

		Workspace currentWorkspace = getManager().getWorkspaceManager().getCurrentWorkspace();
		Collection<? extends ToolboxTabManager.ClcToolboxTabDescription> clcToolboxTabDescriptions = getManager().getToolboxTabManager().getToolboxTabDescriptions();
		// The first tab description whose instance for the current workspace is a
		// FavoritesToolboxTab supplies the tree; the labelled break stops the search there.
		outer:
		for (ToolboxTabManager.ClcToolboxTabDescription clcToolboxTabDescription : clcToolboxTabDescriptions) {
			ClcToolboxTab tabInstance = clcToolboxTabDescription.getTabInstance(currentWorkspace);
			if (tabInstance instanceof FavoritesToolboxTab) {
				favoriteActionTree = Optional.of((FavoriteActionTree) ((FavoritesToolboxTab) tabInstance).getActionTree());
				break outer;
			}
		}

		// Without a favorites tab nothing is added, and the method only logs a warning.
		if (!favoriteActionTree.isPresent()) {
			ClcLogger.getLogger(ClcLogger.UserInterface, ToolBoxAddToFavoritesAction.class).warn("Internal error. Failed to find the favorites action tree."); //$NON-NLS-1$
			return;
		}

		if (action != null) {
			favoriteActionTree.get().addActionAsFavorite(action);
		}

		// A key that names both an action and a group adds both, and one that names neither
		// changes nothing.
		ActionGroup ag = actionManager.findActionGroup(classkey);
		if (ag != null) {
			favoriteActionTree.get().addActionGroupAsFavorites(ag);
		}

	}

}
