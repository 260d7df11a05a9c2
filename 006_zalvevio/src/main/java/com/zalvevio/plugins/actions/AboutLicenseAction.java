/*
 * Menu-only action named License information, placed in the help license group during init. It
 * applies to any selection and reports that it invokes a dialog.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class AboutLicenseAction extends ClcAction {
    private static final long serialVersionUID = 8421360272446661679L;

    @Override
    public boolean appliesTo(Class<?>[] types) {
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The action joins the help license group only after the superclass init has run.
        StaticActionGroupDefinitions.HELP_LICENSE_GROUP.addAction(this);
    }

    @Override
    public boolean invokesDialog() {
        return true;
    }

    @Override
    public ClcIcon createIcon() {
        // Uses the same logo icon as the about action.
        return new DefaultClcIcon("actions/logo");
    }

    @Override
    public String getName() {
        return "License information";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "about_license_action";
    }

    @Override
    protected void execute(ActionEvent e) {
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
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
