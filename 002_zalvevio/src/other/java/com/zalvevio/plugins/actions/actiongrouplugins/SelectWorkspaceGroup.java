/*
 * Adds a "Select Workspace" submenu under the edit custom group, with one menu action per
 * workspace the workspace manager lists. Each action keeps its Workspace object and, when chosen,
 * asks the manager to make that workspace current by name. The actions are built from the list as
 * it stands when getInitialActionList runs.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

public class SelectWorkspaceGroup extends ActionGroupPlugin {

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "actiongroup.selectworkspace";
    }

    @Override
    public String getName() {
        return "Select Workspace";
    }

    @Override
    public ActionGroup getParent() {
        return StaticActionGroupDefinitions.EDIT_CUSTOM_GROUP;
    }

    @Override
    public GroupType getType() {
        return ActionGroup.SUBMENUTYPE;
    }

    public Collection<ClcAction> getInitialActionList() {
        // The workspace list is read on each call. A workspace created afterwards gets no menu
        // entry until the list is built again.
        Collection<Workspace> workspaces = getManager().getWorkspaceManager().getWorkspaceList();
        List<ClcAction> list = new ArrayList<ClcAction>();
        for (Workspace workspace : workspaces) {
            list.add(new SelectWorkspaceAction(workspace));
        }
        return list;
    }

    /**
     * Inner class so execute can use the group's getManager(). One instance exists per workspace,
     * menu only, with no icon and no toolbar component.
     */
    private class SelectWorkspaceAction extends ClcAction {

        private static final long serialVersionUID = -6605166514657942402L;
        private Workspace workspace;

        public SelectWorkspaceAction(Workspace workspace) {
            // The workspace is held for the life of the action; getName and execute both read it
            // later.
            this.workspace = workspace;
        }

        public boolean appliesTo(Class<?>[] classes) {
            return true;
        }

        public ClcIcon createIcon() {
            return EmptyIcon.getInstance();
        }

        public String getName() {
            // The menu text is read from the workspace each time it is asked for, not fixed at
            // construction.
            return workspace.getName();
        }

        public double getVersion() {
            return 1.0;
        }

        public String getClassKey() {
            // Every workspace action shares this class key; the name is what tells them apart.
            return "selectworkspacegroup";
        }

        public int getPreferredMenuLocation() {
            // All entries give location 0, so none is placed ahead of another by this value.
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

        @Override
        protected void execute(ActionEvent evt) {
            // Switches by the workspace's name as it is when clicked, not by the object held.
            getManager().getWorkspaceManager().setCurrentWorkspace(workspace.getName());
        }

    }

}
