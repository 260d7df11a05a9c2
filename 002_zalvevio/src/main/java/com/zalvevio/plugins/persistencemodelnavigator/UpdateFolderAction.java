/*
 * A menu action labelled Update Folder and bound to F5. It refreshes the selected tree node, but
 * only when that node is a container that is not already busy.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

class UpdateFolderAction extends DefaultClcAction {

    private static final long serialVersionUID = 8264127840260519300L;
    final PersistenceModelNavigator navigator;

    UpdateFolderAction(final PersistenceModelNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void init(final WorkbenchManager am) {
        super.init(am);
        // F5 with no modifier keys becomes the accelerator. It is set in init, after super.init,
        // on the "AcceleratorKey" action value.
        putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
    }

    @Override
    public String getName() {
        return "Update Folder";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "refresh";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("navigator/refresh");
    }

    @Override
    protected void execute(final ActionEvent e) {
        // Without a tree selection the action does nothing.
        if (navigator.tree.getSelectionPath() != null) {
            final PersistenceNode node = navigator.getSelectedNode(true);
            // A missing node, a node whose structure is not a PersistenceContainer, or a node that
            // is already busy is skipped, so a refresh is never started on a node that is still
            // busy.
            if (node != null && node.getStructure() instanceof PersistenceContainer && !node.isBusy()) {
                node.refresh(false, true);
            }
        }
    }

}
