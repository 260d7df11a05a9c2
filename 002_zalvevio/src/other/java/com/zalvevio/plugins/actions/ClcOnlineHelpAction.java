/*
 * Online Support menu action that opens a fixed support web page in the system browser. init runs
 * the base setup, sets S as mnemonic and joins the online help group, and the tooltip names the
 * page. appliesTo accepts every input. An IOException from BrowserLauncher is passed up from
 * execute.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JComponent;

public class ClcOnlineHelpAction extends ClcAction {

    private static final long serialVersionUID = -6819038666309928411L;
    public static final String PLUGIN_GROUP = "free";

    public boolean appliesTo(Class[] classes) {
        return true;
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The key code is boxed explicitly because Action values are stored as objects.
        this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
        StaticActionGroupDefinitions.HELP_ONLINE_GROUP.addAction(this);
    }

    public String getToolTip() {
        return "Forward to the www.support.example webpage";
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    public String getName() {
        return "Online Support";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "online_help_action";
    }

    protected void execute(ActionEvent anActionEvent) throws IOException {
        BrowserLauncher.openURL("http://www.vendor.example/support");
    }

    /**
     * The same slot, 201, as the presentation action, which also registers in the online help
     * group.
     */
    public int getPreferredMenuLocation() {
        return 201;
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
}
