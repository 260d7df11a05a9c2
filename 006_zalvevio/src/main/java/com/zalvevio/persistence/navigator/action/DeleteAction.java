/*
 * Toolbar and menu action that deletes the current selection, bound to the bare Delete key. When
 * it runs, it gives the delete to the subject component if that component is a ClipComponent, and
 * otherwise to the workspace's current objects container.
 */
package com.zalvevio.persistence.navigator.action;

import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipComponent;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class DeleteAction extends ClipBoardAction {
    private static final long serialVersionUID = 1746930746598363481L;
    public static final String PLUGIN_GROUP = "free";
    public static final String ID = "delete_action";

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/delete_document_2");
    }

    @Override
    public String getName() {
        return "Delete";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    protected int getShortCutModifier() {
        // Zero means no modifier, so the shortcut is the Delete key from getShortCutKey pressed on
        // its own.
        return 0;
    }

    @Override
    public int getShortCutKey() {
        return KeyEvent.VK_DELETE;
    }

    @Override
    public int getMnemonicKey() {
        return KeyEvent.VK_D;
    }

    @Override
    protected String getActionKey() {
        // Resolves to "zalvevio.deletekey".
        return "zalvevio." + "deletekey";
    }

    @Override
    protected void execute(ActionEvent e) {
        // While the action is disabled it returns at once and nothing is deleted.
        if (!isEnabled())
            return;
        JComponent subject = getSubject();
        // A ClipComponent subject deletes its own selection, and in that case the workspace's
        // current objects are left untouched.
        if (subject instanceof ClipComponent) {
            ((ClipComponent) subject).deleteSelection();
        }
        else {
            CurrentObjectsContainer coc = getManager().getWorkspaceManager().getCurrentObjectsContainer();
            // If the workspace has no current objects container, the action does nothing.
            if (coc != null)
                coc.deleteSelection();
        }
    }

    @Override
    public int getPreferredMenuLocation() {
        return 80;
    }

    @Override
    public boolean isInToolBar() {
        return true;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

}
