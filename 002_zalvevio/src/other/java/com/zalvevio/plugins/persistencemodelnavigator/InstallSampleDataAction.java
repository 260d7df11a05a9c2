/*
 * Provides a help-menu action that imports example data. The target is the container selected in
 * the current workspace's persistence-model navigator, or the default persistence model when no
 * node is selected. The action is always applicable and needs no listeners, unlike the recycle-bin
 * actions. All the work happens in execute, which hands the target to the manager's
 * installSampleData.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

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
import javax.swing.JComponent;

/**
 * This action installs sample data objects.
 * 
 */
public class InstallSampleDataAction extends ClcAction {

    /**
     * The Free plugin group.
     */
    public static final String PLUGIN_GROUP = "free";

    /**
     * Serial version UID of class.
     */
    private static final long serialVersionUID = 7472583791577028433L;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appliesTo(Class<?>[] classes) {
        // Always applicable, whatever classes are selected.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Alt-D is the mnemonic, and the action is placed in the HELP_HELP action group.
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
        StaticActionGroupDefinitions.HELP_HELP.addAction(this);
    }

    /**
     * {@inheritDoc}
     */
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/database_check_in");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "Import Example Data";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion() {
        return 1.0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        // The class key is a dotted name that differs from this class's own package and name.
        return "com.zalvevio.plugins.actions.InstallData";
    }

    /**
     * {@inheritDoc}
     */
    protected void execute(final ActionEvent e) {
        PersistenceModelNavigator nav = (PersistenceModelNavigator) manager.getWorkspaceManager().getCurrentWorkspace().getNavigator("persistencemodel_navigator");
        // Any selected node's structure is cast to PersistenceContainer, so the selection must
        // hold a container.
        PersistenceNode node = nav.getSelectedNode(true);
        if (node != null) {
            getManager().installSampleData((PersistenceContainer) node.getStructure());
        } else {
            // With nothing selected, the data goes into the default persistence model from
            // PersistenceModelManager.
            getManager().installSampleData(PersistenceModelManager.getInstance().getDefaultPersistenceModel());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPreferredMenuLocation() {
        // A preferred menu location of 100 within its menu.
        return 100;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInToolBar() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInMenu() {
        return true;
    }

    /**
     * @return null always
     */
    public JComponent getToolbarComponent() {
        return null;
    }
}
