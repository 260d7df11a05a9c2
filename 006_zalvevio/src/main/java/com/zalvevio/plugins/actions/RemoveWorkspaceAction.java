/*
 * Deletes a workspace the user picks from a combo dialog. The action is enabled only while more
 * than one workspace exists, and it rechecks this when a workspace is added or removed and once on
 * the event queue after init. Before removal it saves the chosen workspace's dirty objects, and if
 * saving does not succeed it aborts. It then cleans up the workspace's navigators, clears its
 * editor areas and removes it through the workspace manager.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This action can be used to remove a workspace from the application, after asking
 * the user for confirmation on which workspace to delete.
 *
 */
public class RemoveWorkspaceAction extends ClcAction {

    /*************************************** General ***************************************/
    public static final String PLUGIN_GROUP = "free";

    private static final long serialVersionUID = -6165828643130399262L;
    private WorkbenchManager manager;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.manager = manager;
        
        putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_D));
        StaticActionGroupDefinitions.WORKSPACE_TOP_GROUP.addAction(this);
        
        // The first check is deferred to the event queue instead of running during init.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateEnabled();
            }
        });
        
        manager.getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener() {
            // Switching workspaces does not change how many exist, so this callback leaves the
            // enabled state as it is.
            public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
            }

            public void workspaceAdded(Workspace workspace) {
                updateEnabled();
            }

            public void workspaceRemoved(Workspace workspace) {
                updateEnabled();
            }
        });
    }

    /**
     * Counts all workspaces, "Default" included, so with "Default" and one other workspace the
     * action is enabled.
     */
    private void updateEnabled() {
        boolean enabled = manager.getWorkspaceManager().getWorkspaceList().size() > 1;
        setEnabled(enabled);        
    }

    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    @Override
    public String getName() {
        return "Delete Workspace";
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "delete_workspace";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 2;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    /*************************************** Actual execute action ***************************************/

    protected void execute(ActionEvent e) {

        Collection<Workspace> wsCol = manager.getWorkspaceManager().getWorkspaceList();
        String curWSName = manager.getWorkspaceManager().getCurrentWorkspace().getName();

        // The array has one slot fewer than the number of workspaces, which leaves room for every
        // workspace except the one named "Default".
        String[] wsNames = new String[wsCol.size() - 1];
        int i = 0;
        // The current workspace goes first when it is not "Default", so it heads the choice list.
        // The loop below skips it to avoid listing it twice.
        if (!curWSName.equals("Default")) {
            wsNames[i] = curWSName;
            i++;
        }

        for (Workspace workspace : wsCol) {
            if (!workspace.getName().equals("Default") && !workspace.getName().equals(curWSName)) {
                wsNames[i] = workspace.getName();
                i++;
            }
        }

        int[] ans = ClcMessages.showDecisionCombo(manager.getCurrentMainFrame(), "Select workspace to delete. Current workspace is " + curWSName, "Delete Workspace", wsNames, "delete_workspace", manager.getHelpBroker());

        // The first result element is 1 when the user confirmed. The second element is then used
        // as an index into wsNames.
        if (ans[0] == 1) {
            String newWSName = wsNames[ans[1]];
            Workspace workspaceByName = manager.getWorkspaceManager().getWorkspaceByName(newWSName);

            // A false result from saving the dirty objects stops the deletion before anything is
            // cleaned up or removed.
            if (!workspaceByName.saveAllDirtyObjects(false, true, false, true, null)) {
                return;
            }

            for (Navigator navigator : workspaceByName.getNavigators()) {
                navigator.cleanup();
            }
            for (EditorArea editorArea : workspaceByName.getEditorAreas()) {
                editorArea.clearWholeArea();
            }
            manager.getWorkspaceManager().removeWorkspace(workspaceByName);
        }

    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
