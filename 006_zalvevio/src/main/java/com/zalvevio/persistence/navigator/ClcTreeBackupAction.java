/*
 * Declares an action, grouped under PLUGIN_GROUP, that applies to no types and appears in neither
 * menu nor toolbar. Its init registers it with the manager as an exit listener. prepareExit, exit
 * and execute all have empty bodies, so none of them changes any state.
 */
package com.zalvevio.persistence.navigator;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ClcTreeBackupAction extends ClcAction implements ExitListener {

    private static final long serialVersionUID = -7485773748887229850L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        manager.addExitListener(this);
    }

    public boolean appliesTo(Class<?>[] typeList) {
        // Returning false keeps the action from matching any selected types.
        return false;
    }

    protected void execute(ActionEvent e) throws Exception {
    }

    public String getName() {
        return "Backup of project tree";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "Backup";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 0;
    }

    public ClcIcon createIcon() {
        // Returns the empty icon instead of null for callers that ask for one.
        return EmptyIcon.getInstance();
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return false;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public void prepareExit() {
    }

    @Override
    public void exit() {
    }
}
