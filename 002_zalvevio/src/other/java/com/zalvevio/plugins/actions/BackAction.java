/*
 * Go Back action shown both on the toolbar and in the menu, bound to Alt plus the left arrow. init
 * runs the base setup, installs that accelerator and adds the action to the file close group.
 * appliesTo accepts every class array.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class BackAction extends ClcAction {

    private static final long serialVersionUID = 6118975047376354037L;

    public boolean appliesTo(Class[] classes) {
        return true;
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
        // The accelerator combines the left arrow key code with the Alt modifier mask.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK));
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/back");
    }

    protected void execute(ActionEvent anActionEvent) {

    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "back_action";
    }

    /**
     * Position 100 within its menu group.
     */
    public int getPreferredMenuLocation() {
        return 100;
    }

    public boolean isInToolBar() {
        return true;
    }

    public boolean isInMenu() {
        return true;
    }

    public String getName() {
        return "Go Back";
    }

    /**
     * Null means no custom toolbar component, so the action is placed on the toolbar without one.
     */
    public JComponent getToolbarComponent() {
        return null;
    }
}
