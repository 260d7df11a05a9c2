/*
 * Adds a help-menu entry that opens the support web page in the browser. init sets the S mnemonic
 * and joins HELP_ONLINE_GROUP, and execute passes StringResources.SUPPORT_URL to BrowserLauncher.
 * The action claims every selection type and stays out of the toolbar.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JComponent;

public class ClcOnlineHelpAction extends ClcAction   {
    private static final long serialVersionUID = -6819038666309928411L;

    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }


    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(MNEMONIC_KEY, KeyEvent.VK_S);
        StaticActionGroupDefinitions.HELP_ONLINE_GROUP.addAction(this);
    }

    @Override
    public String getToolTip() {
        return "Forward to support on the support-portal.example webpage";
    }


    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/world_wide_web");
    }

    @Override
    public String getName() {
        return "Support Contact Details";
    }



    public double getVersion() {
        return 1.0;
    }


    @Override
    public String getClassKey() {
        return "online_help_action";
    }


    /**
     * The IOException from BrowserLauncher.openURL is declared rather than caught, so a failure to
     * launch the browser is left to the caller of execute.
     */
    protected void execute(ActionEvent e) throws IOException {
                BrowserLauncher.openURL(StringResources.SUPPORT_URL);
    }

    @Override
    public int getPreferredMenuLocation() {
        // This is a larger menu location value than the 100 used by the support-contact action,
        // which registers with the same HELP_ONLINE_GROUP.
        return 201;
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
