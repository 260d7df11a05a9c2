/*
 * Wraps a list of restriction enzymes as a stored data object whose contents live in a table
 * model, which both the table view and the cutter getters read. Serialization copies the cutters
 * into a SequenceCutterListValue, and restoreState rebuilds the model from it. Removing rows
 * rewrites the newest history entry, posts an undoable edit holding the lists before and after,
 * and fires a change event. Adding cutters through the import interface is not supported.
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
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "SequenceCutterList");
    private static final long serialVersionUID = 5692056279281590657L;
    /**
     * Null after the no-argument constructor until restoreState or setCutters builds it;
     * getCutters and writeReplace handle the null case, while getElmAt and removeElmAt need the
     * model built.
     */
    private CutterListTableModel tableModel = null;

    public SequenceCutterList() {
    }

    /**
     * Gives the new list a fresh id from PersistenceUtil.
     */
    public SequenceCutterList(List<SequenceCutter> cutters) {
        this.tableModel = new SequenceCutterListTableModel(cutters, this);
        this.setId(PersistenceUtil.getNextId());
    }

    public String getTypeName() {
        return "Enzyme list";
    }

    public TableModel getTableModel_2() {
        return this.tableModel;
    }

    public Object writeReplace() throws ObjectStreamException {
        SequenceCutterListValue sv = new SequenceCutterListValue();
        super.writeReplaceClcObject(sv);
        if (this.tableModel != null) {
            // Copies the cutters into a new ArrayList so the serialized list is separate from the
            // live model.
            sv.cutters = new ArrayList<>(((CutterListTableModel)this.getTableModel_2()).getAllCutters());
        }

        return sv;
    }

    public void restoreState(Object value) throws ObjectStreamException {
        SequenceCutterListValue sv = (SequenceCutterListValue)value;
        super.restoreStateClcObject(sv);
        // A null list still gets a model, so tableModel is non-null after any restore.
        if (sv.cutters != null) {
            this.tableModel = new SequenceCutterListTableModel(sv.cutters, this);
        } else {
            this.tableModel = new SequenceCutterListTableModel(null, this);
        }

    }

    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.alignment.SequenceCutterList";
    }

    public List<SequenceCutter> getCutters() {
        if (this.getTableModel_2() != null) {
            return ((CutterListTableModel)this.getTableModel_2()).getAllCutters();
        }
        return new ArrayList<>();
    }

    public void setCutters(List<SequenceCutter> newCutters) {
        this.tableModel = new SequenceCutterListTableModel(newCutters, this);
    }

    /**
     * Only logs an error; nothing is added.
     */
    public void addClcObjects(Collection<? extends SequenceCutter> c) {
        LOGGER.error("ADD not supported at SequenceCutterList object!");
    }

    public boolean canImport(Object o) {
        return false;
    }

    public SequenceCutter getElmAt(int rowNum) {
        return this.tableModel.getCutter(rowNum);
    }

    public Permissions getNecessaryPermissionsToAdd() {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getNecessaryPermissionsToRemove() {
        return Permissions.TABLE_DELETE_ROW;
    }

    /**
     * Needs at least one history entry. The cutter names are read before removeCutter runs, while
     * the row numbers still point at those cutters, and the list before removal is also taken
     * first so undo can put it back.
     */
    public void removeElmAt(int[] rowNum) {
        // Replace the latest history entry with one describing the removed enzymes
        HistoryEntry lastEntry = (HistoryEntry)this.getHistory().getEntries().get(this.getHistory().getEntries().size() - 1);
        this.getHistory().removeEntry(lastEntry);
        lastEntry = lastEntry.createEntryWithNewDescription("Enzymes removed");

        for(int i = 0; i < rowNum.length; ++i) {
            lastEntry.addParameterEntry("Cutter", this.tableModel.getCutter(rowNum[i]).getName());
        }

        this.addHistory(lastEntry);
        List<SequenceCutter> oldCutters = this.tableModel.getAllCutters();
        this.tableModel.removeCutter(rowNum);
        this.postEdit(new ModifyListUndo(this.tableModel.getAllCutters(), oldCutters, this));
        this.fireEvent(new CutterListChangedEvent(this));
    }

    /**
     * join always returns false, so this event never combines with another event.
     */
    public static class CutterListChangedEvent extends AbstractObjectEvent {
        public CutterListChangedEvent(ClcObject object) {
            super(object);
        }

        public boolean join(ObjectEvent event) {
            return false;
        }
    }

    /**
     * Undo and redo each replace the whole cutter list with the saved list from before or after
     * the edit; any failure is logged rather than thrown.
     */
    private class ModifyListUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = -1454051898046861718L;
        private List<SequenceCutter> newCutters;
        private List<SequenceCutter> oldCutters;
        private SequenceCutterList enzymeList;

        public ModifyListUndo(List<SequenceCutter> newCutters, List<SequenceCutter> oldCutters, SequenceCutterList modifiedList) {
            super(modifiedList);
            this.newCutters = newCutters;
            this.oldCutters = oldCutters;
            this.enzymeList = modifiedList;
        }

        protected void performUndo() {
            try {
                ((CutterListTableModel)this.enzymeList.getTableModel_2()).setCutters(this.oldCutters);
            } catch (Exception e) {
                SequenceCutterList.LOGGER.error("Could not undo modifying enyzme list", e);
            }

        }

        protected void performRedo() {
            try {
                ((CutterListTableModel)this.enzymeList.getTableModel_2()).setCutters(this.newCutters);
            } catch (Exception e) {
                SequenceCutterList.LOGGER.error("Could not redo modifying enyzme list", e);
            }

        }

        protected Permissions getPermissionsForRedo() {
            return Permissions.ALL_PERMISSIONS;
        }
    }
}
