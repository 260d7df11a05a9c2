/*
 * Menu action that lets the user switch workspace through a combo-box decision dialog. init sets S
 * as mnemonic and stores the manager, but does not add the action to any action group. execute
 * copies the workspace names into an array in iteration order and shows them with the current
 * workspace's name in the prompt. On a decision of 1 it makes the chosen name the current
 * workspace.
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
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JComponent;

public class ChangeWorkspaceAction  extends ClcAction {

    private static final long serialVersionUID = 1919700270967845000L;
    public static final String PLUGIN_GROUP = "free";


    public boolean appliesTo(Class[] classes) {
        return true;
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
    }

    public boolean invokesDialog() {
        return true;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/winsys");
    }

    public String getName() {
        return "Select Workspace";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "select_workspace";
    }

    public int getPreferredMenuLocation() {
        return 0;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    public JComponent getToolbarComponent() {
        return null;
    }

    protected void execute(ActionEvent ev) {
        Collection list = manager.getWorkspaceManager().getWorkspaceList();
        // The array is sized from the collection so each workspace fills one slot. Positions
        // follow the iteration order, which is what lets the chosen index map back to a name.
        String[] index = new String[list.size()];
        int c = 0;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Workspace workspace = (Workspace)iterator.next();
            index[c++] = workspace.getName();
        }
        // Name of the current workspace, used only in the prompt text.
        String selectedWs = manager.getWorkspaceManager().getCurrentWorkspace().getName();
        // The help id passed here is the same string that getClassKey returns.
        int sel[] = ClcMessages.showDecisionCombo(
            manager.getCurrentMainFrame(),
            "Select new workspace. Current workspace is " + selectedWs, "Change Workspace",
            index, "select_workspace", manager.getHelpBroker());
        // sel[0] is the decision, sel[1] the chosen index
        if(sel[0] == 1){
            // sel[1] indexes the names array built above. For example, with workspaces A and B,
            // picking the second entry gives index 1 and the name B.
            String selectedWorkspace = index[sel[1]];
            manager.getWorkspaceManager().setCurrentWorkspace(selectedWorkspace);
        }
    }
}
