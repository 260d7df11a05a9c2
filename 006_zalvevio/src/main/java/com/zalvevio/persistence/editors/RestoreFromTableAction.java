/*
 * Moves selected recycle-bin entries back into the containers they were deleted from. init must
 * run before use. It sets the mnemonic, computes the enabled state once, and then recomputes it on
 * every table selection change. execute reads the selected structures from the model. Inside a
 * busy window it moves each one back through a single transaction, committed at the end.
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

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

class RestoreFromTableAction extends ClcAction {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestoreFromTableAction");
    private static final long serialVersionUID = -8348955063180283343L;
    /**
     * Must be non-null before init, which reads its selection model.
     */
    private JTable table = null;
    private final FolderTableModel model;

    RestoreFromTableAction(JTable table, FolderTableModel model) {
        this.table = table;
        this.model = model;
    }

    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // Tied to the enabled state, so the action only applies while the current selection can be
        // restored.
        return isEnabled();
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
        this.putValue(MNEMONIC_KEY, KeyEvent.VK_E);
        updateEnabled();
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateEnabled();
            }
        });
    }

    void startExecution(ActionEvent e) {
        try {
            execute(e);
        } catch (Exception ex) {
            LOGGER.error("", ex);
        }
    }

    private void updateEnabled() {
        // Starts disabled so that the early return below leaves it off.
        setEnabled(false);

        // Only enabled if selected element is directly within
        // rBin
        int[] selected = table.getSelectedRows();
        for (int selIx : selected) {
            // Selected indexes past the current row count are skipped rather than looked up.
            if (selIx <= table.getRowCount() - 1) {
                PersistenceStructure struct = model.getPStructure(selIx);
                // A single selected entry whose parent is not a RecycleBin disables the whole
                // action.
                if (!(struct.getParent() instanceof RecycleBin)) {
                    setEnabled(false);
                    return;
                }
            }
        }

        // Reached only when every in-range selection sits directly in a bin; an empty selection
        // still leaves it disabled.
        setEnabled(selected.length > 0);
    }

    protected void execute(ActionEvent e) throws Exception {
        // Read before the busy window starts, so later selection changes do not affect this run.
        final List<PersistenceStructure> selectedStructures = model.getSelectedStructures();
        BusyWindow.showBusyMessage("<HTML>Restoring... </HTML>", this.manager.getCurrentMainFrame(), new Runnable() {
            @Override
            public void run() {
                if (selectedStructures != null && selectedStructures.size() > 0) {
                    // One transaction, opened on the first structure's model, is passed for every
                    // structure in the loop.
                    PersistenceTransaction trans = selectedStructures.get(0).getPersistenceModel().beginTransaction();
                    for (PersistenceStructure struct : selectedStructures) {
                        PersistenceModel pm = struct.getPersistenceModel();
                        if (pm != null) {
                            RecycleBin rBin = pm.getRecycleBin();
                            // Structures with no model, or whose bin lacks restore support, are
                            // skipped without any message.
                            if (rBin instanceof RecycleBinRestoreSupport) {

                                try {
                                    PersistenceContainer orig = ((RecycleBinRestoreSupport) rBin)
                                            .getOriginalContainer(struct);
                                    try {
                                        // A PersistenceException from the move is only logged. Any
                                        // other exception here, and any exception from
                                        // getOriginalContainer, reaches the outer handler and
                                        // shows a failure dialog.
                                        orig.moveBefore(struct, trans, null);
                                    } catch (PersistenceException ex) {
                                        LOGGER.error("", ex);
                                    }
                                } catch (Exception ex) {
                                    ((GuiExceptionHandler) getManager().getExceptionHandlerRegister()
                                            .getHandler(ex.getClass())).showOperationFailedDialog(
                                            getManager().getCurrentMainFrame(), ex, "Restore failed",
                                            "Could not restore element");

                                }
                            }
                        }
                    }
                    // Committed after the loop even when some moves failed, so the restores that
                    // succeeded are committed together.
                    trans.commit();
                }
            }});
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

    public boolean isInToolBar() {
        return false;
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "restoreFromTable_action";
    }
}
