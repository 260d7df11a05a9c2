/*
 * Menu action that turns the rows selected in an enzyme-list table into a new enzyme list. It
 * reads the name in column 0 of each selected row, looks the names up in SequenceCutterDB and
 * drops the ones that come back null. It then records a history entry with the kept names and a
 * reference to the source object, and opens the list in the current workspace. startExecution logs
 * I/O and persistence failures rather than passing them on, so a failure creates no list.
 */
package com.zalvevio.api.clc.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterListTableModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.slf4j.Logger;

/**
 * Converts a selection from a list of enzymes to a new list of enzymes.
 */
public class CreateCutterListFromSelectionAction extends ClcAction {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "CreateCutterListFromSelectionAction");
    private static final long serialVersionUID = -4042032770515789218L;
    /**
     * Only the constructor sets this, with a SequenceCutterListTableModel, which is why the casts
     * in execute hold.
     */
    private RepaintableTableModel table = null;

    public CreateCutterListFromSelectionAction(SequenceCutterListTableModel table) {
        this.table = table;
    }

    @Override
    public void init(WorkbenchManager manager) {
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_E));
        super.init(manager);
    }

    public void startExecution(ActionEvent e) {
        try {
            execute(e);
        } catch (IOException | PersistenceException e1) {
            LOGGER.error("", e1);
        }
    }

    protected void execute(ActionEvent e) throws IOException, PersistenceException {
        // With no rows selected, names is empty and the lookup is called with an empty array.
        int[] rows = ((SequenceCutterListTableModel) this.table).getSelectedRows();
        String[] names = new String[rows.length];

        for (int i = 0; i < names.length; i++) {
            // Column 0 must hold the enzyme name as a String; any other type makes this cast throw
            // ClassCastException.
            names[i] = (String) ((SequenceCutterListTableModel) this.table).getValueAt(rows[i], 0);
        }

        SequenceCutter[] scs = SequenceCutterDB.getSequenceCutters(names);
        List<SequenceCutter> cutters = Arrays.asList(scs);

        SequenceCutterList scl = new SequenceCutterList(cutters);
        HistoryEntry he = new HistoryEntry("New enzyme list created", this.manager);
        boolean outdated = false;

        // Enzymes no longer found in the database come back as null; drop them
        for (int i = scl.getCutters().size() - 1; i > -1; i--) {
            // The loop walks backwards so that removing index i does not shift entries still to be
            // visited. With [A, null, null], a forward loop would skip the second null.
            if (scl.getCutters().get(i) == null) {
                scl.getCutters().remove(i);
                outdated = true;
            }
        }

        // The dirty flag, name and history are all set between startNoUndoBlock and
        // endNoUndoBlock, before the list is opened.
        scl.startNoUndoBlock();
        scl.setDirty(true);
        scl.setName("New enzyme list");
        if (outdated) {
            // Only the history comment reports dropped enzymes; the user gets no dialog.
            he.setComment("Note: There were one ore more outdated/invalid enzymes (means they are no longer in the enzyme database) which have been removed from the selection.");
        }

        // This must come after the null removal, because toString calls getName on every entry.
        he.addParameterEntry("Enzymes", this.toString(scl.getCutters()));
        he.addReferredObject(((SequenceCutterListTableModel) this.table).getSequenceCutterObject());
        scl.addHistory(he);

        scl.endNoUndoBlock();
        this.manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{scl});
    }

    /**
     * Joins the names with ", " and no trailing separator, for example [A, B, C] gives "A, B, C".
     * An empty list gives "".
     */
    private String toString(List<SequenceCutter> cutters) {
        StringBuffer sb = new StringBuffer();
        String noName = "";

        for (int i = 0; i < cutters.size() - 1; i++) {
            String name = cutters.get(i).getName();
            sb.append(name + ", ");
        }

        if (cutters.size() > 0) {
            sb.append(cutters.get(cutters.size() - 1).getName());
        }

        return sb.toString();
    }

    protected String getHelpPropertyKey() {
        // The help page is looked up under this key.
        return "CreateCutterListAction";
    }

    @Override
    public boolean appliesTo(Class<?>[] inputs) {
        // The action is offered for any input types.
        return true;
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

    public JComponent getToolbarComponent() {
        return null;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/newenzymelist");
    }

    @Override
    public String getName() {
        return "Create New Enzyme List from Selection";
    }

    @Override
    public double getVersion() {
        return 1.0D;
    }

    @Override
    public String getClassKey() {
        return "createcutterlistnew_action";
    }
}
