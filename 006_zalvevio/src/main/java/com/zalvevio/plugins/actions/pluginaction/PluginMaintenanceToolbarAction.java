package com.zalvevio.plugins.actions.pluginaction;

import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.manager.WorkbenchManagerDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.HashMap;

public class PluginMaintenanceToolbarAction extends ClcAction implements UserSettingsStateable {
    public static final String PLUGIN_GROUP = "free";
    public static final String NAME = "Plugins";
    private static final long serialVersionUID = -6022680833280930964L;
    private boolean allowedByPolicy = true;
    private static final String UKEY_DIR = "selected_dir";
    private String selectedDir;

    public boolean appliesTo(Class<?>[] typesOfSelection) {
        return this.allowedByPolicy;
    }

    public String getToolTip() {
        return "Manage Plugins";
    }

    public Serializable getUserState() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(UKEY_DIR, this.selectedDir);
        return map;
    }

    /**
     * A null state is ignored. A non-null state must be a HashMap holding a String under the key,
     * or the casts throw ClassCastException.
     */
    public void setUserState(Serializable state) {
        if (state != null) {
            this.selectedDir = (String)((HashMap)state).get(UKEY_DIR);
        }
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue("MnemonicKey", KeyEvent.VK_I);
        StaticActionGroupDefinitions.EDIT_PREFERENCES_GROUP.addAction(this);
        // The policy is read once here. A later change to the policy does not re-enable or disable
        // this instance.
        if (!PluginMaintenanceToolbarAction.isPluginManagerAllowed()) {
            this.allowedByPolicy = false;
            this.setEnabled(false);
        }
    }

    /**
     * Queries the Policy singleton on every call, so callers get the current answer.
     * allowedByPolicy, by contrast, holds only the answer seen at init.
     */
    public static boolean isPluginManagerAllowed() {
        return Policy.getInstance().getPolicyEntryAllowed("plugin_manage");
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("plugindialog/install");
    }

    public String getName() {
        return NAME;
    }

    public boolean invokesDialog() {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        // This key differs from the menu variant's "plugin_maintenance_menu", so the two actions
        // stay distinct even though both open the same dialog.
        return "plugin_maintenance_toolbar";
    }

    protected void execute(ActionEvent e) {
        WorkbenchManagerDialog d = new WorkbenchManagerDialog(this.manager.getCurrentMainFrame(), this.manager);
        d.setVisible(true);
    }

    public int getDesktopIndex() {
        return 10;
    }

    public boolean isInDesktop() {
        return false;
    }

    /**
     * This is 100, against the menu variant's 10.
     */
    public int getPreferredMenuLocation() {
        return 100;
    }

    public boolean isInToolBar() {
        return true;
    }

    public boolean isInMenu() {
        return false;
    }
}
