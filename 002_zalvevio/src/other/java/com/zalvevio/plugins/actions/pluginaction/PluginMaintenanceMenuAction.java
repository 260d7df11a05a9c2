/*
 * Help menu entry that opens the plugin manager dialog. During init it joins the help plugin
 * group, and it is turned off when the policy does not allow "plugin_manage". The last selected
 * directory is kept as user settings in a map under "selected_dir".
 */
package com.zalvevio.plugins.actions.pluginaction;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.PluginManagerDialog;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.Icon;

public class PluginMaintenanceMenuAction extends ClcAction implements UserSettingsStateable {
    private static final long serialVersionUID = 6458391285650902512L;
    public static final String PLUGIN_GROUP = "free";
    /**
     * Set false only in init when the policy denies plugin management; appliesTo returns it
     * whatever classes are passed.
     */
    private boolean enabled = true;
    private String selectedDir;

    public PluginMaintenanceMenuAction() {
    }

    public boolean appliesTo(Class<?>[] classes) {
        return this.enabled;
    }

    public String getToolTip() {
        return "Manage Plugins";
    }

    /**
     * The map always holds the key, even when no directory was chosen and the value is null.
     */
    public Serializable getUserState() {
        HashMap userState = new HashMap();
        userState.put("selected_dir", this.selectedDir);
        return userState;
    }

    /**
     * A null state keeps the current directory; any other state must be the HashMap that
     * getUserState writes, or the cast fails.
     */
    public void setUserState(Serializable userState) {
        if (userState != null) {
            this.selectedDir = (String)((HashMap)userState).get("selected_dir");
        }

    }

    /**
     * The action joins its group before the policy check, so a denied action is still registered
     * but shown disabled.
     */
    public void init(WorkbenchManager context) {
        super.init(context);
        this.putValue("MnemonicKey", new Integer(73));
        StaticActionGroupDefinitions.HELP_PLUGIN_GROUP.addAction(this);
        if(!Policy.getInstance().getPolicyEntryAllowed("plugin_manage")) {
            this.enabled = false;
            this.setEnabled(false);
        }

    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("plugindialog/install");
    }

    public String getName() {
        return "Plugins";
    }

    public boolean invokesDialog() {
        return true;
    }

    public double getVersion() {
        return 1.0D;
    }

    public String getClassKey() {
        return "plugin_maintenance_menu";
    }

    /**
     * A new dialog is built on each call, parented to the current main frame.
     */
    protected void execute(ActionEvent event) {
        (new PluginManagerDialog(this.manager.getCurrentMainFrame(), this.manager)).setVisible(true);
    }

    public Icon getHotDesktopIcon() {
        return IconLoader.loadIcon("sequence_active.png");
    }

    public Icon getNormalDesktopIcon() {
        return IconLoader.loadIcon("sequence_inactive.png");
    }

    public int getDesktopIndex() {
        return 25;
    }

    public boolean isInDesktop() {
        return false;
    }

    /**
     * Shown in the menu only, not on the toolbar or the desktop.
     */
    public int getPreferredMenuLocation() {
        return 302;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }
}
