/*
 * Lets the user switch the current workspace. execute copies the workspace names into an array in
 * the collection's iteration order, shows a combo decision dialog that names the current
 * workspace, and on the accepting answer makes the chosen name current. The dialog's answer index
 * is applied directly to that same array, so the names passed in and the index returned must refer
 * to the same order.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.JComponent;

public class ChangeWorkspaceAction extends ClcAction {

    private static final long serialVersionUID = 1919700270967845000L;

    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] typeList) {

        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {

        super.init(manager);
        this.manager = manager;

        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
    }

    protected void execute(ActionEvent e) {

        Collection<Workspace> wsCol = manager.getWorkspaceManager().getWorkspaceList();
        // The array is sized from wsCol.size() and filled through a manual counter, because a
        // Collection offers no index; each slot is written exactly once.
        String[] wsNames = new String[wsCol.size()];
        int i = 0;
        for (Workspace workspace: wsCol) {
            wsNames[i] = workspace.getName();
            i++;
        }

        String curWSName = manager.getWorkspaceManager().getCurrentWorkspace().getName();

        int[] ans = ClcMessages.showDecisionCombo(manager.getCurrentMainFrame(), "Select new workspace. Current workspace is " + curWSName, "Change Workspace", wsNames, "select_workspace", manager.getHelpBroker());
        // Only when ans[0] is 1 is ans[1] taken as an index into wsNames: ans = {1, 2} switches to
        // the third listed name, while any other first value leaves the current workspace
        // unchanged.
        if (ans[0] == 1) {
            String newWSName = wsNames[ans[1]];
            manager.getWorkspaceManager().setCurrentWorkspace(newWSName);
        }
    }

    @Override
    public boolean invokesDialog() {

        return true;
    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("actions/winsys");
    }

    @Override
    public String getName() {

        return "Select Workspace";
    }

    public double getVersion() {

        return 1.0;
    }

    @Override
    public String getClassKey() {

        return "select_workspace";
    }

    @Override
    public int getPreferredMenuLocation() {

        return 0;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
