/*
 * Presents a list of cutters as a stored object whose only storage is a table model; getCutters,
 * getElmAt and removal all go through that model. The list constructor assigns a fresh persistence
 * id, while the no-argument constructor leaves the model null until restoreState or setCutters
 * builds one. Removing rows rewrites the latest history entry, edits the model, posts an undoable
 * edit holding the lists from before and after, then fires a change event. Persistence goes
 * through SequenceCutterListValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcImportExportTabular;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.SequenceCutterListValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableModel;

import org.slf4j.Logger;

public class SequenceCutterList extends AbstractClcObject implements Replaceable, ClcImportExportTabular<SequenceCutter> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, SequenceCutterList.class.getSimpleName());

    private static final long serialVersionUID = 5692056279281590657L;

    private CutterListTableModel tableModel = null;

    public SequenceCutterList() {
    }

    public SequenceCutterList(List<SequenceCutter> cutters) {
        tableModel = new SequenceCutterListTableModel(cutters, this);
        // Only this constructor assigns an id; the no-argument path relies on restoreState to
        // bring one back through the superclass.
        setId(PersistenceUtil.getNextId());
    }

    @Override
    public String getTypeName() {
        return "Enzyme list";
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public Object writeReplace() throws ObjectStreamException {
        final SequenceCutterListValue value = new SequenceCutterListValue();
        try {
            super.writeReplaceClcObject(value);
            if (tableModel != null) {
                // The cutters are copied into a new ArrayList so the stored value does not share
                // the model's list. With no model, value.cutters stays unset.
                value.cutters = new ArrayList<SequenceCutter>(((CutterListTableModel) getTableModel()).getAllCutters());
            }
            return value;
        } catch (ObjectStreamException e) {
            throw e;
        }
    }

    public void restoreState(Object obj) throws ObjectStreamException {
        final SequenceCutterListValue value = (SequenceCutterListValue) obj;
        try {
            super.restoreStateClcObject(value);
            if (value.cutters != null) {
                tableModel = new SequenceCutterListTableModel(value.cutters, this);
            } else {
                // A model is built even when no cutters were stored, so getTableModel is non-null
                // after any restore.
                tableModel = new SequenceCutterListTableModel(null, this);
            }
        } catch (ObjectStreamException e) {
            throw e;
        }
    }


    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.alignment.SequenceCutterList";
    }

    public List<SequenceCutter> getCutters() {
        if (getTableModel() != null) {
            return (((CutterListTableModel) getTableModel()).getAllCutters());
        } else {
            // Without a model, a new empty list is returned, and nothing is stored.
            return new ArrayList<SequenceCutter>();
        }
    }

    public void setCutters(List<SequenceCutter> cutters) {
        tableModel = new SequenceCutterListTableModel(cutters, this);
    }

    public void addClcObjects(Collection<? extends SequenceCutter> sequenceCutters) {
        // Adding is not supported; the collection is ignored and only an error is logged.
        LOGGER.error("ADD not supported at SequenceCutterList object!");

    }

    public boolean canImport(Object transferable) {
        return false;
    }

    public SequenceCutter getElmAt(int index) {
        return tableModel.getCutter(index);
    }

    public Permissions getNecessaryPermissionsToAdd() {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getNecessaryPermissionsToRemove() {
        return Permissions.TABLE_DELETE_ROW;
    }


    /**
     * The most recent history entry is replaced by a copy described "Enzymes removed" that lists
     * each removed cutter's name. The history must hold at least one entry, or get(size - 1)
     * throws.
     */
    public void removeElmAt(int[] rows) {
        HistoryEntry entry = (HistoryEntry) getHistory().getEntries().get(getHistory().getEntries().size() - 1);
        getHistory().removeEntry(entry);
        entry = entry.createEntryWithNewDescription("Enzymes removed");
        for (int i = 0; i < rows.length; i++) {
            // Names are read before removeCutter runs, while the row indexes still point at the
            // cutters being removed.
            entry.addParameterEntry("Cutter", tableModel.getCutter(rows[i]).getName());
        }
        addHistory(entry);
        // The old list is captured before removal so the undo edit can put it back.
        List<SequenceCutter> oldEnzymeList = tableModel.getAllCutters();
        tableModel.removeCutter(rows);
        postEdit(new ModifyListUndo(tableModel.getAllCutters(), oldEnzymeList, this));

        fireEvent(new CutterListChangedEvent(this));

    }

    // Undo support class

    private class ModifyListUndo extends ClcUndoableEdit {

        private static final long serialVersionUID = -1454051898046861718L;

        private List<SequenceCutter> newCutters;
        private List<SequenceCutter> oldCutters;
        private SequenceCutterList enzymeList;

        public ModifyListUndo(List<SequenceCutter> newEnzymeList, List<SequenceCutter> oldEnzymeList, SequenceCutterList enzymeListObj) {
            super(enzymeListObj);
            this.newCutters = newEnzymeList;
            this.oldCutters = oldEnzymeList;
            this.enzymeList = enzymeListObj;
        }

        /**
         * Undo loads the old list back into the model. Any failure is only logged, so the model
         * may stay as it was.
         */
        protected void performUndo() {
            try {
                ((CutterListTableModel) enzymeList.getTableModel()).setCutters(oldCutters);
            } catch (Exception e) {
                LOGGER.error("Could not undo modifying enyzme list", e);
            }
        }

        /**
         * Redo reloads the list captured after removal; failures are logged, as with undo.
         */
        protected void performRedo() {
            try {
                ((CutterListTableModel) enzymeList.getTableModel()).setCutters(newCutters);
            } catch (Exception e) {
                LOGGER.error("Could not redo modifying enyzme list", e);
            }
        }

        protected Permissions getPermissionsForRedo() {
            return Permissions.ALL_PERMISSIONS;
        }

    }

    /**
     * Fired after rows are removed. join returns false for every other event.
     */
    public static class CutterListChangedEvent extends AbstractObjectEvent {

        public CutterListChangedEvent(ClcObject source) {
            super(source);
        }

        public boolean join(ObjectEvent other) {
            return false;
        }
    }


}
