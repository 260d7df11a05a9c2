package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JComponent;

/**
 * This is a super class for all SearchAction. Clc search actions always appear
 * in the menu, never in the toolbar and always invokes a search dialog.
 *
 *
 */

public abstract class ClcSearchAction extends ClcAction implements UserSettingsStateable {

    private static final long serialVersionUID = -7576612708790106143L;

    @Override
    public void init(WorkbenchManager manager) {
        // super runs first so NAME and icon are set before the action joins the group. If the
        // search group is null, the action is not added.
        super.init(manager);
        ActionGroup g = StaticActionGroupDefinitions.SEARCH_TOP_GROUP;
        if (g != null) {
            g.addAction(this);
        }
    }

    /**
     * Final, so every search action stays out of the toolbar and in the menu.
     */
    @Override
    public final boolean isInToolBar() {
        return false;
    }

    @Override
    public final boolean isInMenu() {
        return true;
    }

    @Override
    public final boolean invokesDialog() {
        return true;
    }
    
    @Override
    public final JComponent getToolbarComponent() {
        return null;
    }

    public ClcSearchAction() {
    }
}
