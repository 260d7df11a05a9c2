package com.zalvevio.api.free.datatypes;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * The undo manager of a ClcObject. Before an edit is undone or redone, it asks the edit whether
 * the permissions on the object allow it; it tells whether it is busy undoing or redoing, and it
 * keeps the dirty states stored in the edits right when the object is saved.
 */
public class ClcUndoManager extends UndoManager {

	private static final long serialVersionUID = 1L;

	/**
	 * The depth of undo and redo calls in progress.
	 */
	private int unOrReDoing = 0;

	@Override
	public synchronized void undo() throws CannotUndoException {
		final UndoableEdit edit = editToBeUndone();
		if (edit instanceof PermissionCheckableUndoableEdit) {
			((PermissionCheckableUndoableEdit) edit).checkUndoAllowed();
		}
		unOrReDoing++;
		try {
			super.undo();
		} finally {
			unOrReDoing--;
		}
	}

	@Override
	public synchronized void redo() throws CannotRedoException {
		final UndoableEdit edit = editToBeRedone();
		if (edit instanceof PermissionCheckableUndoableEdit) {
			((PermissionCheckableUndoableEdit) edit).checkRedoAllowed();
		}
		unOrReDoing++;
		try {
			super.redo();
		} finally {
			unOrReDoing--;
		}
	}

	/**
	 * Whether an undo or redo is in progress.
	 */
	public synchronized boolean isUnOrReDoing() {
		return unOrReDoing > 0;
	}

	/**
	 * Called when the object has been saved. The saved state is now the clean one, so undoing or
	 * redoing any of the edits, which leads away from it, leaves the object dirty.
	 */
	public synchronized void objectSaved() {
		for (UndoableEdit edit : edits) {
			if (edit instanceof OldDirtySettableEdit) {
				((OldDirtySettableEdit) edit).setOldDirty(true);
			}
		}
	}
}
