/*
 * Provides the base for actions that reorder every sequence in a sequence list editor using a
 * permutation that a subclass computes. setContext turns the action off for lists above
 * EditorThresholds.TOO_MANY_CHILDREN. execute asks for rearrange permission and then hands the
 * permutation and a new history entry to permute. permute does the sort, posts a SortingEdit,
 * records history, marks the list dirty and fires a SequenceListPermutedEvent, all inside one undo
 * and event block. SortingEdit replays the permutation, or its inverse, through the same permute
 * path.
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

import javax.swing.Action;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Abstract AutoAction for sorting sequence list editors.
 */
abstract class AbstractSortSequenceListAction extends AbstractSequenceTypeNameAction {

	private static final long serialVersionUID = 1L;

	public abstract int getPreferredMenuLocation();

	@Override
	public final void init(WorkbenchManager manager) {
		super.init(manager);
		// Registers the action in the all-sequences subgroup of the sequence list name area, so
		// every sorting subclass appears there.
		manager.getActionManager().findActionGroup(SequenceListNameActionGroup.ALL_SEQUENCES).addAction(this);
	}

	@Override
	public final void setContext(SequenceTypeEditor editor, Sequence sequence) {
		super.setContext(editor, sequence);
		final SequenceList seqList = ((SequenceListEditor) editor).getSequenceList();
		// Runs on every context change. The tooltip is reset to null when the action is
		// re-enabled, so an earlier explanation for being disabled does not stay after the list
		// shrinks.
		if (EditorThresholds.TOO_MANY_CHILDREN < seqList.size()) {
			putValue(Action.SHORT_DESCRIPTION, "Cannot change sorting when sequence list has more than " + EditorThresholds.TOO_MANY_CHILDREN + " sequences");
			setEnabled(false);
		} else {
			putValue(Action.SHORT_DESCRIPTION, null);
			setEnabled(true);
		}
	}

	protected final void execute(ActionEvent e) {
		final SequenceList seqList = ((SequenceListEditor) editor).getSequenceList();
		// If permission is refused, the method returns before any permutation or history entry is
		// created, so the list is untouched.
		if (!PermissionToolsUi.seekPermission(seqList, Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES, seqList, manager.getCurrentMainFrame())) {
			return;
		}
		permute(seqList, getPermutation(seqList), createHistoryEntry());
	}

	/**
	 * Shared by execute and by SortingEdit's undo and redo. Replays pass a null history, so
	 * undoing or redoing a sort never adds history entries. The undo label is "sorting list by
	 * size" for every subclass.
	 */
	private static void permute(SequenceList seqList, Permutation p, HistoryEntry history) {
		seqList.startUndoAndEventBlock("sorting list by size");
		final IoList<BasicSequence> ioList = seqList.asIoListofBasicSequences();
		try {
			// The list is reordered by sorting with a comparator derived from p rather than by
			// moving elements directly. An InterruptedException is rethrown as an AssertionError,
			// so an interruption reaches the caller as an unchecked error.
			ioList.sort(PermutationTools.getComparator(ioList, p), null);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The edit is posted inside the open undo block and keeps p, which undo later inverts.
		seqList.postEdit(new SortingEdit(seqList, p));
		if (history != null) {
			seqList.addHistory(history);
		}
		seqList.setDirty(true);
		// The event carries p, so listeners can map old positions to new ones.
		seqList.fireEvent(new SequenceListPermutedEvent(seqList, p));
		seqList.endUndoAndEventBlock();
	}

	protected abstract Permutation getPermutation(SequenceList seqList);

	protected abstract HistoryEntry createHistoryEntry();

	@SuppressWarnings("deprecation")
	public final double getVersion() {
		return 1.0;
	}

	/**
	 * Undoable record of one sort. It holds only the permutation and uses the list stored by the
	 * ClcUndoableEdit base as its target.
	 */
	private static final class SortingEdit extends ClcUndoableEdit {

		private static final long serialVersionUID = 4146268123045333494L;

		private final Permutation p;

		SortingEdit(SequenceList list, Permutation p) {
			super(list);
			this.p = p;
		}

		protected void performRedo() throws CannotRedoException {
			permute((SequenceList) getObject(), p, null);
		}

		protected void performUndo() throws CannotUndoException {
			// Applying the inverse of p restores the order that existed before the sort.
			permute((SequenceList) getObject(), p.getInverse(), null);
		}

		/**
		 * Undo and redo require the same rearrange permission that execute asks for.
		 */
		protected Permissions getPermissionsForRedo() {
			return Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES;
		}

		protected Permissions getPermissionsForUndo() {
			return Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES;
		}
	}
}
