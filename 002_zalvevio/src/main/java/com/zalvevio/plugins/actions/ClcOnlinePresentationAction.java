/*
 * Menu-only action that opens a fixed web page in the system browser when run. init first runs the
 * base setup, then sets P as mnemonic and adds the action to the online help group. appliesTo
 * ignores its argument, so the action applies to any selection. execute hands the address to
 * BrowserLauncher and lets any IOException pass to the caller.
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

public class ClcOnlinePresentationAction extends ClcAction {

    private static final long serialVersionUID = 7851441729899681007L;

    public boolean appliesTo(Class[] classes) {
        return true;
    }

    public void init(WorkbenchManager manager) {
        // Base setup runs before the mnemonic and group registration.
        super.init(manager);
        this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
        StaticActionGroupDefinitions.HELP_ONLINE_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    public String getName() {
        return "Online Presentation";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "online_presentation_action";
    }

    public void execute(ActionEvent actionEvent) throws IOException {
        BrowserLauncher.openURL("http://www.vendor.example/presentation");
    }

    public int getPreferredMenuLocation() {
        return 201;
    }

    public boolean isInToolBar() {
        return false;
    }

    public boolean isInMenu() {
        return true;
    }

    /**
     * Returns null, so no custom toolbar component is offered.
     */
    public JComponent getToolbarComponent() {
        return null;
    }
}
