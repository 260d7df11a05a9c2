/*
 * Base for actions that reorder a sequence list. A subclass supplies the permutation, and the base
 * applies it as one undoable step. setContext disables the action for lists larger than
 * EditorThresholds.TOO_MANY_CHILDREN. execute checks rearrange permission, asks createPermutation
 * for the order, and calls sortList. sortList sorts the list's IoList view, posts a
 * PermutationUndoEdit and fires a permuted event, all in one undo block. That edit calls sortList
 * again with the inverse or the same permutation, passing a null history.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.editors.EditorThresholds;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListPermutedEvent;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Action that sorts a SequenceList according to a <CODE>Permutation</CODE>
 */
abstract class AbstractSortSequenceListAction extends AbstractSequenceTypeNameAction {

    private static final long serialVersionUID = 1L;

    /**
     * Full menu label, built once from the subclass's short sort name. For example, "Length"
     * becomes "Sort Sequence List by Length".
     */
    private final String sortName;

    /**
     * Instantiate the action.
     * 
     * @param sortName
     *            the sort name to be displayed
     */
    AbstractSortSequenceListAction(String sortName) {
        this.sortName = "Sort Sequence List by " + sortName;
    }

    @Override
    public final void init(WorkbenchManager manager) {
        super.init(manager);
        // Joins SequenceListNameActionGroup, which must already be registered with the action
        // manager.
        manager.getActionManager().findActionGroup(SequenceListNameActionGroup.ID).addAction(this);
    }

    /**
     * Setup context
     * 
     * @param ed
     *            the editor
     * @param seq
     *            the sequence
     */
    @Override
    public final void setContext(SequenceTypeEditor ed, Sequence seq) {
        super.setContext(ed, seq);
        SequenceListEditor sled = (SequenceListEditor)ed;
        SequenceList list = sled.getSequenceList();
        // Lists above the threshold disable the action and show the reason as the tooltip.
        // Otherwise the tooltip is cleared, so a stale message does not linger when the editor
        // context changes.
        if(EditorThresholds.TOO_MANY_CHILDREN < list.size()) {
            putValue(SHORT_DESCRIPTION, "Cannot change sorting when sequence list has more than " +
                    EditorThresholds.TOO_MANY_CHILDREN + " sequences");
            setEnabled(false);
        }
        else {
            putValue(SHORT_DESCRIPTION, null);
            setEnabled(true);
        }
    }

    /**
     * Execute the action.
     * 
     * @param ev
     *            the event.
     */
    @Override
    protected final void execute(ActionEvent ev) {
        SequenceListEditor sled = (SequenceListEditor)editor;
        SequenceList list = sled.getSequenceList();
        // If permission is refused, the action stops before any permutation is created.
        if(!PermissionToolsUi.seekPermission(list, Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES, list, manager.getCurrentMainFrame()))
            return;
        Permutation p = createPermutation(list);
        HistoryEntry entry = new HistoryEntry("Sorted sequences by length", manager);
        sortList(list, p, entry);
    }

    /**
     * Sorts the list by the supplied permutation.
     * 
     * @param list
     *            the sequence list
     * @param p
     *            the permutation
     * @param history
     *            the history entry (can be {@code null})
     */
    private static void sortList(SequenceList list, Permutation p, HistoryEntry history) {
        // The sort, the undo edit, the history entry and the event all fall inside this block,
        // which is closed after the event is fired.
        list.startUndoAndEventBlock("sorting list by size");
        IoList<BasicSequence> sequenceList = list.asIoListofBasicSequences();
        try {
            // The comparator is derived from p, so the sort result follows the permutation rather
            // than any property the comparator would compare by itself. An interrupt here is
            // treated as impossible and becomes an AssertionError.
            sequenceList.sort(PermutationTools.getComparator(sequenceList, p), null);
        }
        catch(InterruptedException e) {
            throw new AssertionError(e);
        }
        try {
            // Posting the edit with the same p lets undo apply p's inverse and redo apply p again.
            // Both pass a null history, so replaying a sort never adds a second history entry.
            list.postEdit(new PermutationUndoEdit(list, p));
            if(history != null)
                list.addHistory(history);
        }
        catch(InterruptedException e) {
            // rethrowUnchecked lets the checked InterruptedException escape unchanged, even though
            // sortList declares no checked exceptions.
            throw rethrowUnchecked(e);
        }
        // Marks the list modified and tells listeners its order changed. This runs on undo and
        // redo too, because they reuse this method.
        list.setDirty(true);
        list.fireEvent(new SequenceListPermutedEvent(list));
        list.endUndoAndEventBlock();
    }

    /**
     * Creates the permutation defining the new sort order.
     * 
     * @param list
     *            the list to be sorted.
     * @return the new permutation that sorts the list.
     */
    protected abstract Permutation createPermutation(SequenceList list);

    /**
     * Get the name of the action
     * 
     * @return the name of the action
     */
    @Override
    public final String getName() {
        return sortName;
    }

    /**
     * Get the version.
     * 
     * @return the version
     */
    @Override
    public final double getVersion() {
        return 1.0;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // the undo/redo edit

    private static final class PermutationUndoEdit extends ClcUndoableEdit {

        private static final long serialVersionUID = 4146268123045333494L;

        private final Permutation permutation;

        PermutationUndoEdit(SequenceList list, Permutation p) {
            super(list);
            permutation = p;
        }

        protected void performRedo() throws CannotRedoException {
            sortList((SequenceList)getObject(), permutation, null);
        }

        protected void performUndo() throws CannotUndoException {
            sortList((SequenceList)getObject(), permutation.getInverse(), null);
        }

        /**
         * Redo and undo both require the same rearrange permission that execute asked for.
         */
        protected Permissions getPermissionsForRedo() {
            return Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES;
        }

        protected Permissions getPermissionsForUndo() {
            return Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES;
        }
    }

}
