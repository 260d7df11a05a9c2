/*
 * Groups the undoable edits made on one ClcObject into a single undo step shown under the given
 * edit name. Before an undo or redo, the check methods first look for an explicit refusal reason
 * from the contained ClcUndoableEdit entries. If there is none, they ask PermissionToolsBasic with
 * the union of those edits' permissions and a single permission seeker. The undo and redo
 * themselves run inside an event block on the object.
 */
package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.Vector;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

final class ClcCompoundEdit extends CompoundEdit implements PermissionCheckableUndoableEdit {

	private static final long serialVersionUID = 1;

	private ClcObject object;
	private String name;

	public ClcCompoundEdit(final ClcObject object, final String editName) {
		super();
		this.object = object;
		name = editName;
	}

	public Vector<UndoableEdit> getEdits() {
		return edits;
	}

	@Override
	public String getUndoPresentationName() {
		return "Undo " + name;
	}

	@Override
	public String getRedoPresentationName() {
		return "Redo " + name;
	}

	private boolean canUndo = true;

	@Override
	public boolean addEdit(final UndoableEdit anEdit) {
		// Once any added edit reports that it cannot be undone, this flag stays false for the rest
		// of the compound, even if later edits can be undone.
		canUndo &= anEdit.canUndo();
		return super.addEdit(anEdit);
	}

	@Override
	public boolean canUndo() {
		if (!super.canUndo()) {
			return false;
		}
		if (!canUndo) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first non-null reason, in the order the edits were added; edits that are not
	 * ClcUndoableEdit are skipped.
	 */
	private String collectReasonForDisallowing(final boolean undo) {
		for (final UndoableEdit rawEdit : edits) {
			if (rawEdit instanceof ClcUndoableEdit) {
				final ClcUndoableEdit edit = (ClcUndoableEdit) rawEdit;
				final String result = undo ? edit.getReasonForDisallowingUndo() : edit.getReasonForDisallowingRedo();
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	private Permissions collectPermissions(final boolean undo) {
		Permissions result = Permissions.NO_PERMISSIONS;
		for (final UndoableEdit rawEdit : edits) {
			if (rawEdit instanceof ClcUndoableEdit) {
				final ClcUndoableEdit edit = (ClcUndoableEdit) rawEdit;
				final Permissions perms = undo ? edit.getPermissionsForUndo() : edit.getPermissionsForRedo();
				result = Permissions.union(result, perms);
			}
		}
		return result;
	}

	/**
	 * Picks one seeker for all the edits. For example, seekers A, null, A give A; A then B give
	 * this compound edit; and all null also gives this.
	 */
	private Object collectPermissionSeeker() {
		Object result = null;
		for (final UndoableEdit rawEdit : edits) {
			if (rawEdit instanceof ClcUndoableEdit) {
				final Object subResult = ((ClcUndoableEdit) rawEdit).getPermissionSeeker();
				if (result == null) {
					result = subResult;
				} else {
					if (subResult != null && result != subResult) {
						result = this;
					}
				}
			}
		}
		return result != null ? result : this;
	}

	@Override
	public void checkUndoAllowed() throws CannotUndoException {
		String reason = collectReasonForDisallowing(true);
		if (reason == null) {
			reason = PermissionToolsBasic.getReasonForDenyingEvenIfNotify(object, collectPermissions(true),
					collectPermissionSeeker());
		}
		if (reason != null) {
			throw new PermissionViolationCannotUndoException(reason);
		}
	}

	@Override
	public void checkRedoAllowed() throws CannotRedoException {
		String reason = collectReasonForDisallowing(false);
		if (reason == null) {
			reason = PermissionToolsBasic.getReasonForDenyingEvenIfNotify(object, collectPermissions(false),
					collectPermissionSeeker());
		}
		if (reason != null) {
			throw new ClcCannotRedoException(reason);
		}
	}

	@Override
	public void undo() throws CannotUndoException {
		// The event block lets listeners of the object receive the contained edits' changes as one
		// block rather than edit by edit.
		object.startEventBlock();
		super.undo();
		object.endEventBlock();
	}

	@Override
	public void redo() throws CannotRedoException {
		object.startEventBlock();
		super.redo();
		object.endEventBlock();
	}

}
