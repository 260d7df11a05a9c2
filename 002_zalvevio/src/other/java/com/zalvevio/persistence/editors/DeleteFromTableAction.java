/*
 * Context-menu action that removes the structures selected in a folder table from their parent
 * containers. The selection is read when the action runs. A runnable shown under a busy message
 * then closes each structure's editors and removes it inside one shared transaction, committing
 * once at the end. A failure on one structure is reported through the registered exception
 * handler, and the loop moves on to the next.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;

import org.slf4j.Logger;

/** This Action is used to delete elements from the table.
 *
 */
class DeleteFromTableAction extends ClcAction {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, DeleteFromTableAction.class.getSimpleName());
    private static final long serialVersionUID = 1074739060672492238L;
    private FolderTableModel model = null;

    DeleteFromTableAction(FolderTableModel model) {
        this.model = model;
    }

    @Override
    public boolean appliesTo(Class<?>[] c) {
        // Applies to any selection; whether it can run is decided by setEnabled from the caller,
        // which RecycleBinTableModel turns off when hasRecycledSelection is true.
        return true;
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
    }

    /**
     * Any exception from execute is only logged here, so nothing propagates to the caller.
     */
    void performAction(ActionEvent ev) {
        try {
            execute(ev);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    protected void execute(ActionEvent ev) throws Exception {
        // Captured before the runnable is built, so the set of structures to delete is fixed even
        // if the selection changes while the busy message shows.
        final List structs = model.getSelectedStructures();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (structs != null) {
                    if (structs.size() > 0) {
                        // The transaction comes from the first structure's model, and every
                        // removal in the loop joins it.
                        PersistenceModel dbified = ((PersistenceStructure) structs.get(0)).getPersistenceModel();
                        PersistenceTransaction transaction = dbified.beginTransaction();

                        for (int i = 0; i < structs.size(); i++) {
                            PersistenceStructure ps = (PersistenceStructure) structs.get(i);
                            // Removal only proceeds when closing the editors for this structure
                            // reports success; otherwise, or when the structure has no parent, it
                            // is skipped without a message.
                            boolean canDelete = manager.getWorkspaceManager().closeEditorsWhenObjectsAreInContainer(ps);
                            PersistenceContainer parent = ps.getParent();

                            if (parent != null && canDelete) {
                                try {
                                    parent.remove(ps, transaction);
                                } catch (OperationNotAllowedException x) {
                                    // A removal that is not allowed gets a failure dialog naming
                                    // the object, then the loop continues with the next structure.
                                    GuiExceptionHandler h =
                                            (GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(x.getClass());
                                    h.showOperationFailedDialog(manager.getCurrentMainFrame(), x,
                                                                "Delete operation failed", "Could not delete object " + ps.getName());
                                } catch (PersistenceException Pex) {
                                    if (!(Pex instanceof OperationNotAllowedException)) // If the delete operation is not allowed, leave out
                                        manager.getExceptionHandlerRegister().getHandler(Pex.getClass()).handleException(Pex);
                                }
                            }
                        }
                        // Committed once after the loop, so the removals that succeeded are
                        // committed together even when others failed.
                        transaction.commit();
                    }
                }
            }
        };
        BusyWindow.showBusyMessage("<HTML>Deleting...</HTML>", manager.getCurrentMainFrame(), r);
    }

    @Override
    public String getName() {
        return "Delete";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 200;
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    /**
     * @return Always <code>false</code>.
     */
    public boolean isInToolBar() {
        return false;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "deleteFromTable_action";
    }
}
