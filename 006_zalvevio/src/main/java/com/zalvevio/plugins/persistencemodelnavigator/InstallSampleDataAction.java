/*
 * Menu and desktop action that imports the bundled example data. It installs into the first
 * selected container of the current workspace's persistence-model navigator. When no container is
 * selected, it falls back to the default persistence model.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class InstallSampleDataAction extends ClcAction {
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 7472583791577028433L;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        // True for any type list, so the action stays available whatever is selected.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Mnemonic D; the action is registered in the HELP_HELP action group.
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
        StaticActionGroupDefinitions.HELP_HELP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/database_check_in");
    }

    @Override
    public String getName() {
        return "Import Example Data";
    }

    public double getVersion() {
        return 1.0D;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.actions.InstallData";
    }

    protected void execute(ActionEvent e) {
        final PersistenceModelNavigator nav = (PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
        PersistenceStructureNode node = nav.getFirstSelectedContainer(true);
        if (node != null) {
            // The selected node's structure is cast to PersistenceContainer and passed to the
            // workbench manager's installSampleData.
            getManager().installSampleData((PersistenceContainer) node.get());
        } else {
            // no container selected, use the default location
            getManager().installSampleData(PersistenceModelManager.getInstance().getDefaultPersistenceModel());
        }
    }

    @Override
    public int getPreferredMenuLocation() {
        return 100;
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

    /**
     * Besides the menu entry, the action appears on the desktop at index 20, using the active
     * image as the hot icon and the inactive image otherwise.
     */
    @Override
    public int getDesktopIndex() {
        return 20;
    }

    @Override
    public boolean isInDesktop() {
        return true;
    }

    @Override
    public Icon getHotDesktopIcon() {
        return IconLoader.loadIcon("actions/importexampledata_active.png");
    }

    @Override
    public Icon getNormalDesktopIcon() {
        return IconLoader.loadIcon("actions/importexampledata_inactive.png");
    }

}
