/*
 * Registers a context action in the tool box custom action group and, when run, adds the action
 * and/or action group named by classkey to the current workspace's favorites. init first hands the
 * manager to the superclass and then adds this action to the group found under
 * toolbox_custom_action_group. execute reads the manager and workspace at call time, so it
 * reflects whichever workspace is current when the user triggers it.
 */
package com.zalvevio.framework.action.tree.favorites;

import com.zalvevio.api.clc.framework.action.tree.AbstractActionTreeContextAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.workspace.WorkspaceImpl;

import java.awt.event.ActionEvent;

/**
 * The action which allows the user to add an action or action group to favorites.
 */
public class ToolBoxAddToFavoritesAction extends AbstractActionTreeContextAction {

    private static final long serialVersionUID = -2365316909684927116L;

    /**
     * Constructor.
     */
    ToolBoxAddToFavoritesAction() {
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The group returned by findActionGroup is used without a null check, so that group must
        // already be registered when init runs.
        getManager().getActionManager().findActionGroup("toolbox_custom_action_group").addAction(this);

    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.framework.action.tree.favorites.ToolBoxAddToFavoritesAction";
    }

    @Override
    public String getName() {
        return "Add to Favorites";
    }

    /**
     * The same classkey is looked up both as an action and as an action group; if both lookups
     * succeed both are added, and if neither does nothing changes.
     */
    protected void execute(ActionEvent e) throws Exception {
        WorkbenchManager manager = getManager();
        ActionManager actionManager = manager.getActionManager();
        ClcAction action = actionManager.getAction(classkey);
        // The cast requires the current workspace to be a WorkspaceImpl, otherwise a
        // ClassCastException is thrown before anything is added.
        WorkspaceImpl workspace = (WorkspaceImpl) manager.getWorkspaceManager().getCurrentWorkspace();
        if (action != null) {
            workspace.addActionAsFavorite(action);
        }
        ActionGroup actionGroup = actionManager.findActionGroup(classkey);
        if (actionGroup != null) {
            workspace.addActionGroupAsFavorite(actionGroup);
        }
    }

}
