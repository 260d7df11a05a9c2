/*
 * Workbench action that starts in-place renaming of the selected node in the persistence-model
 * navigator. It is offered from the edit/organize menu group with F2 as its accelerator and N as
 * its mnemonic.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.project.LocationObject;
import com.zalvevio.api.free.datatypes.project.RecycleBinObject;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class RenameAction extends ClcAction {

    private static final long serialVersionUID = 3214655797204815077L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class[] objects) {
        // Applies only when the selection has exactly one type; recycle bins and locations,
        // including their subtypes, are excluded, and any other type is accepted.
        if (objects == null || objects.length != 1)
            return false;
        if (RecycleBinObject.class.isAssignableFrom(objects[0])) {
            return false;
        }
        if (LocationObject.class.isAssignableFrom(objects[0])) {
            return false;
        }
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Kept for execute, which looks up the current workspace through it.
        this.manager = manager;
        putValue(ClcAction.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_N));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        // Registering here places the action in that group's menu; isInMenu returns true and
        // isInToolBar returns false.
        StaticActionGroupDefinitions.EDIT_ORGANIZE_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/rename");
    }

    @Override
    public String getName() {
        return "Rename";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "rename_action";
    }

    protected void execute(ActionEvent e) throws Exception {
        Workspace workspace = this.manager.getWorkspaceManager().getCurrentWorkspace();
        // The cast expects the navigator registered under this key to be a
        // PersistenceModelNavigator; any other type would throw ClassCastException.
        PersistenceModelNavigator n = (PersistenceModelNavigator)workspace.getNavigator("persistencemodel_navigator");
        // Renaming itself is handed to the navigator's node editor.
        n.editSelectedNode();
    }

    @Override
    public int getPreferredMenuLocation() {
        return 80;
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
