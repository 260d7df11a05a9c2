/*
 * Builds a "Select Workspace" submenu under the edit custom group, with one entry per workspace
 * known to the workspace manager. getInitialActionList reads the workspace list at call time and
 * wraps each workspace in a private action. When chosen, that action asks the manager to make its
 * workspace current by name. Workspaces added after the list is built only appear if the list is
 * requested again.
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
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class SelectWorkspaceGroup extends ActionGroupPlugin 
{

    ///--- Handling of plugin data ---------------------------------------------------------

    public double getVersion() 
    {
        return 1.0;
    }

    @Override
    public String getClassKey() 
    {
        // This key is a literal string, not one of the PublicActionGroupKeys constants used by the
        // other groups.
        return "actiongroup.selectworkspace";
    }

    public String getName() 
    {
        return "Select Workspace";
    }

    //--- Layout ---------------------------------------------------------------------------

    public ActionGroup getParent() 
    {
        return StaticActionGroupDefinitions.EDIT_CUSTOM_GROUP;
    }

    public ActionGroup.GroupType getType() 
    {
        return ActionGroup.SUBMENUTYPE;
    }

    @Override
    public Collection<ClcAction> getInitialActionList() 
    {
        // If the workspace list is empty, the submenu gets no entries and an empty list is
        // returned.
        Collection<Workspace> wsList = getManager().getWorkspaceManager().getWorkspaceList();
        Iterator<Workspace> i = wsList.iterator();
        List<ClcAction> actions = new ArrayList<ClcAction>();
        Workspace workspace;
        while(i.hasNext())
        {
            workspace = i.next();
            // Each action holds a reference to its own workspace and reads that workspace's name
            // again whenever it is displayed or executed.
            actions.add(new SelectWorkspaceAction(workspace));
        }
        return actions;
    }




    /**
     * This is a menu-only action bound to a single workspace. Because it is a non-static inner
     * class, it can only be created from a SelectWorkspaceGroup instance.
     */
    private class SelectWorkspaceAction extends ClcAction
    {

        private static final long serialVersionUID = -6605166514657942402L;

        private Workspace workspace;

        public SelectWorkspaceAction(Workspace ws)
        {
            workspace = ws;
        }


        @Override
        public boolean appliesTo(Class<?>[] typeList) 
        {
            // Returning true makes the action apply regardless of the types in typeList.
            return true;
        }

        @Override
        public ClcIcon createIcon() 
        {
            // EmptyIcon.getInstance() gives every entry a blank icon instead of a null one.
            return EmptyIcon.getInstance();
        }

        public String getName() 
        {
            // The label comes from the workspace at call time, so renaming the workspace changes
            // the menu text.
            return workspace.getName();
        }

        public double getVersion()
        {
            return 1.0;
        }

        @Override
        public String getClassKey()
        {
            // Every instance returns the same key, "selectworkspacegroup".
            return "selectworkspacegroup";
        }

        public int getPreferredMenuLocation()
        {
            return 0;
        }

        public boolean isInToolBar()
        {
            // The action is shown in the menu but not on the toolbar, and getToolbarComponent
            // accordingly returns null.
            return false;
        }

        public boolean isInMenu()
        {
            return true;
        }

        @Override
        public JComponent getToolbarComponent()
        {
            return null;
        }

        @Override
        protected void execute(ActionEvent e)
        {
            // The workspace is selected by its name, not by the Workspace object, so the result
            // depends on how the manager resolves that name.
            this.getManager().getWorkspaceManager().setCurrentWorkspace(workspace.getName());
        }

    }

}
