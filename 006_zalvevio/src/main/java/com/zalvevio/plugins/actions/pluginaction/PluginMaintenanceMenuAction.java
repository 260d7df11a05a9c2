/*
 * Adds a menu-only "Manage Plugins" action that opens a plugin management dialog over the
 * workbench's current main frame. init gives it mnemonic P and adds it to the utilities manage
 * group. It then checks the "plugin_manage" policy entry. If that entry is denied, the action is
 * disabled and appliesTo reports false for every selection. It also keeps one user setting, a
 * selected directory, which it saves to and restores from a HashMap.
 */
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

public class PluginMaintenanceMenuAction extends ClcAction implements UserSettingsStateable {
    public static final String PLUGIN_GROUP = "free";
    public static final String CLASS_KEY = "plugin_maintenance_menu";
    private static final long serialVersionUID = 6458391285650902512L;
    /**
     * Starts true and only init clears it, and nothing sets it back. A denied instance therefore
     * stays inapplicable.
     */
    private boolean allowedByPolicy = true;
    private static final String UKEY_DIR = "selected_dir";
    private String selectedDir;

    public boolean appliesTo(Class<?>[] typesOfSelection) {
        return this.allowedByPolicy;
    }

    public String getToolTip() {
        return "Manage Plugins";
    }

    /**
     * The directory is stored under "selected_dir". A null directory becomes a null value in the
     * map; the key is still present.
     */
    public Serializable getUserState() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(UKEY_DIR, this.selectedDir);
        return map;
    }

    /**
     * A null state keeps the current directory. A non-null state must be a HashMap or the cast
     * throws ClassCastException. A map without the key sets the directory to null.
     */
    public void setUserState(Serializable state) {
        if (state != null) {
            this.selectedDir = (String)((HashMap)state).get(UKEY_DIR);
        }
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue("MnemonicKey", KeyEvent.VK_P);
        // The action joins its group before the policy check, so a denied action is still listed
        // there, only disabled.
        StaticActionGroupDefinitions.UTILITIES_MANAGE_GROUP.addAction(this);
        if (!Policy.getInstance().getPolicyEntryAllowed("plugin_manage")) {
            this.allowedByPolicy = false;
            this.setEnabled(false);
        }
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("plugindialog/install");
    }

    public String getName() {
        return "Manage Plugins";
    }

    public boolean invokesDialog() {
        return true;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "plugin_maintenance_menu";
    }

    /**
     * A new dialog is built on each invocation, using the manager's main frame at that moment as
     * its parent.
     */
    protected void execute(ActionEvent e) {
        WorkbenchManagerDialog d = new WorkbenchManagerDialog(this.manager.getCurrentMainFrame(), this.manager);
        d.setVisible(true);
    }

    public int getDesktopIndex() {
        return 25;
    }

    public boolean isInDesktop() {
        return false;
    }

    public int getPreferredMenuLocation() {
        return 10;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }
}
