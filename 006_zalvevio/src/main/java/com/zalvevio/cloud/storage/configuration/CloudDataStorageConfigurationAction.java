/*
 * Adds a workbench menu action that opens the cloud data connection dialog. init registers the
 * action in the connections group with a mnemonic, and execute, which has to run on the event
 * dispatch thread, builds a dialog through createDialog and shows it.
 */
package com.zalvevio.cloud.storage.configuration;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;

/**
 * AWS-S3 connection action
 */
public class CloudDataStorageConfigurationAction extends ClcAction {

    public static final String CLASS_KEY = "com.zalvevio.cloud.storage.configuration.CloudDataStorageConfigurationAction";
    private static final long serialVersionUID = 1L;
    public static final String PLUGIN_GROUP = "free";

    /** {@inheritDoc} */
    public String getClassKey() {
        return CLASS_KEY;
    }

    /** {@inheritDoc} */
    public double getVersion() {
        return 1.0;
    }

    /** {@inheritDoc} */
    protected ClcIcon createIcon() {
        return new DefaultClcIcon("actions/cloud_data_access");
    }

    /** {@inheritDoc} */
    public String getName() {
        return "AWS Connections";
    }

    /** {@inheritDoc} */
    public boolean isInMenu() {
        return true;
    }

    /** {@inheritDoc} */
    public int getPreferredMenuLocation() {
        // This value sets where the entry sits within its menu, relative to the other actions
        // there.
        return 30;
    }

    /** {@inheritDoc} */
    public boolean isInToolBar() {
        return false;
    }

    /** {@inheritDoc} */
    public boolean invokesDialog() {
        return true;
    }

    /** {@inheritDoc} */
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // Sets VK_3 as the menu mnemonic; it is set after super.init so that it is in place before
        // the action joins the group.
        putValue(Action.MNEMONIC_KEY, KeyEvent.VK_3);

        ActionGroup connectionGroup = StaticActionGroupDefinitions.CONNECTIONS_TOP_GROUP;
        connectionGroup.addAction(this);
    }

    /**
     * Returns true for any list of types, so the action is available whatever is selected.
     */
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected void execute(ActionEvent ae) {
        Edt.assertOn();
        CloudDataStorageConfigurationDialog dialog = createDialog();
        dialog.show();        
    }

    /**
     * A separate package-private method for building the dialog, which keeps execute limited to
     * the thread check and showing it.
     */
    CloudDataStorageConfigurationDialog createDialog() {
       CloudDataStorageConfigurationDialog dialog = new CloudDataStorageConfigurationDialog(manager);
        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    public String getToolTip() {
        return "Configure cloud data connections";
    }
}
