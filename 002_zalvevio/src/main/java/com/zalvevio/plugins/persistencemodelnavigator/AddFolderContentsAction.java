/*
 * A menu action that runs PersistenceModelNavigator.addFolderContents on one selected container,
 * in the background behind a busy dialog. execute picks the first selected node's container and
 * creates a progress measurer. It builds an AddFolderContentsTask that gets this action, so the
 * task can reach the navigator and the manager. It wraps that task in a MemoryLimitRunnable and
 * hands it to the dialog. AddFolderRecursivelyAction follows the same path, except that its task
 * passes true as the last argument where this one passes false.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class AddFolderContentsAction extends ClcAction {

    private static final long serialVersionUID = 1673189985595539157L;
    final PersistenceNode[] nodes;
    final PersistenceModelNavigator navigator;

    AddFolderContentsAction(final PersistenceModelNavigator navigator, final PersistenceNode[] n) {
        this.navigator = navigator;
        this.nodes = n;
    }

    protected ClcIcon createIcon() {
        return new DefaultClcIcon("actions/next_folder");
    }

    @Override
    public boolean appliesTo(final Class<?>[] itemTypesOrNull) {
        return true;
    }

    @Override
    public String getName() {
        return "Add folder contents";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 0;
    }

    public boolean isInToolBar() {
        return false;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public double getVersion() {
        return 0.0;
    }

    @Override
    public String getClassKey() {
        return "dslkfgjfdfs";
    }

    @Override
    protected void execute(final ActionEvent e) {

        // The busy dialog is parented on the window that holds the navigator tree, and the cast
        // requires that window to be a JDialog.
        final Window parentComponent = SwingUtilities.getWindowAncestor(navigator.tree);
        // Only the first node of the array is used, so the array must be non-empty and that node's
        // structure must be a PersistenceContainer, or the cast throws.
        final PersistenceContainer container = (PersistenceContainer) nodes[0].getStructure();

        final Activity progressMeasurer = new ProgressMeasurer();
        progressMeasurer.setProgress(Double.NaN);
        final AddFolderContentsTask task = new AddFolderContentsTask(this, container, progressMeasurer);
        // The same measurer goes to the task and to the dialog, so what the task reports through
        // it is what the dialog shows.
        BusyDialog.showBusyMessageWithProgress("Adding contents of " + container.getName(), (JDialog) parentComponent, progressMeasurer, new MemoryLimitRunnable(this, task));

    }

}
