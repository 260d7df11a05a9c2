/*
 * Defines a navigation action that claims every selection type, appears in both the menu and the
 * toolbar, and registers itself with the file-close action group when initialised. Its execute
 * body performs no work, so what it contributes is its name, icon, key binding and placement.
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

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * User action "Go Back", shown in the menu and the toolbar with the
 * accelerator Alt+Left.
 * 
 */
public class BackAction extends ClcAction {
    private static final long serialVersionUID = 6118975047376354037L;

    /**
     * Accepts any type list, including an empty one, so the selection contents never narrow this
     * action here.
     */
    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);

        // The accelerator is stored as an Action property so Swing menus can display and bind it,
        // using the extended ALT_DOWN_MASK modifier form.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                InputEvent.ALT_DOWN_MASK));
        // Registration happens in init rather than the constructor, and each call to init adds
        // this action to the group again.
        StaticActionGroupDefinitions.FILE_CLOSE_GROUP.addAction(this);
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/back");
    }

    protected void execute(ActionEvent e) {
        // executing this action has no effect
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "back_action";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 100;
    }

    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public String getName() {
        return "Go Back";
    }

    public JComponent getToolbarComponent() {
        return null;
    }
}
