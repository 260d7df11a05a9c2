/*
 * Context-menu action that moves the structures selected in a folder table out of the recycle bin
 * back to their original containers. A listener added in init ties its enabled state to the table
 * selection: it is on only when something is selected and every selected structure sits directly
 * in a recycle bin. When it runs, a runnable shown under a busy message moves each structure
 * inside one transaction and commits once at the end, logging or reporting failures per item.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

/** This Action is used for restoring elements in the table.
 *
 */
class RestoreFromTableAction extends ClcAction {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, RestoreFromTableAction.class.getSimpleName());
    private static final long serialVersionUID = -8348955063180283343L;
    /**
     * Read for the selected rows and the row count whenever the enabled state is recomputed.
     */
    private JTable table = null;
    private final FolderTableModel model;

    RestoreFromTableAction(JTable table, FolderTableModel model) {
        this.table = table;
        this.model = model;
    }

    @Override
    public boolean appliesTo(Class<?>[] c) {
        // Applies only while enabled, so the selection rule in updateEnabledState also decides
        // applicability.
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
        // Computed once before the listener is added, since the listener only reacts to later
        // selection changes.
        updateEnabledState();
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateEnabledState();
            }
        });
    }

    void performAction(ActionEvent ev) {
        try {
            execute(ev);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Starts disabled and returns early at the first in-range selected row whose structure's
     * parent is not a RecycleBin; for example, rows {0, 2} with row 2 in an ordinary folder stay
     * disabled. Rows past the last table row are skipped, and an empty selection also leaves the
     * action disabled.
     */
    private void updateEnabledState() {
        setEnabled(false);
        int[] selectedRows = table.getSelectedRows();
        for (int r : selectedRows) {
            if (r <= table.getRowCount() - 1 && !(model.getStructureAt(r).getParent() instanceof RecycleBin)) {
                setEnabled(false);
                return;
            }
        }
        setEnabled(selectedRows.length > 0);
    }

    protected void execute(ActionEvent ev) throws Exception {
        // The selection is taken when the action runs, before the busy message shows, so later
        // selection changes do not alter what is restored.
        final List structs = model.getSelectedStructures();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (structs != null) {
                    if (structs.size() > 0) {
                        PersistenceStructure ps = (PersistenceStructure) structs.get(0);

                        PersistenceModel dbified = ps.getPersistenceModel();
                        // The transaction comes from the first structure's model, while each
                        // structure's recycle bin is looked up from its own model in the loop.
                        PersistenceTransaction transaction = dbified.beginTransaction();

                        for (int i = 0; i < structs.size(); i++) {
                            ps = (PersistenceStructure) structs.get(i);
                            PersistenceModel persistenceModel = ps.getPersistenceModel();
                            // Structures without a model, or whose recycle bin cannot report
                            // original containers, are skipped without a message.
                            if (persistenceModel != null) {
                                RecycleBin rb = persistenceModel.getRecycleBin();
                                if (rb instanceof RecycleBinRestoreSupport ) {
                                    try {
                                        PersistenceContainer original = ((RecycleBinRestoreSupport) rb).getOriginalContainer(ps);
                                        try {
                                            // A failed move is only logged; a failure looking up
                                            // the original container, or any other exception in
                                            // this block, shows a Restore failed dialog instead.
                                            original.moveBefore(ps, transaction, null);
                                        } catch (PersistenceException e) {
                                            logger.error("", e);
                                        }
                                    } catch (Exception x) {
                                        // Show the failure to the user
                                        GuiExceptionHandler h =
                                                (GuiExceptionHandler) getManager().getExceptionHandlerRegister().getHandler(x
                                                        .getClass());
                                        h.showOperationFailedDialog(getManager().getCurrentMainFrame(), x, "Restore failed",
                                                                    "Could not restore element");
                                    }
                                }
                            }
                        }
                        // Committed once after every structure has been tried, whatever the
                        // individual outcomes.
                        transaction.commit();
                    }

                }
            }
        };
        BusyWindow.showBusyMessage("<HTML>Restoring... </HTML>", manager.getCurrentMainFrame(), r);
    }

    @Override
    public String getName() {
        return "Restore";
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
        return "restoreFromTable_action";
    }
}
