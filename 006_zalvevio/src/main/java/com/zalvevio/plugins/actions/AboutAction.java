/*
 * Help-menu action that opens the about dialog for the workbench manager. It applies to any
 * selection, uses mnemonic A, joins the help about group during init, and never appears in the
 * toolbar.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.AboutDialog;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class AboutAction extends ClcAction {
    private static final long serialVersionUID = 6567516062683708449L;
    public static final String PLUGIN_GROUP = "free";

    @Override
    public boolean appliesTo(Class<?>[] types) {
        // Returns true for any type list, including null, so selection never hides the action.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The mnemonic is stored under MNEMONIC_KEY in the action's value map, after the
        // superclass init.
        putValue(MNEMONIC_KEY, KeyEvent.VK_A);
        StaticActionGroupDefinitions.HELP_ABOUT_GROUP.addAction(this);
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/logo");
    }

    @Override
    public String getName() {
        // The name is built on each call, so it follows whatever ProgramInfo reports as the
        // product name at that moment.
        return "About " + ProgramInfo.getProductName();
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "about_action";
    }

    @Override
    protected void execute(ActionEvent e) {
        AboutDialog.showDialog(getManager());
    }

    @Override
    public int getPreferredMenuLocation() {
        return 301;
    }

    @Override
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public JComponent getToolbarComponent() {
        return null;
    }
}
