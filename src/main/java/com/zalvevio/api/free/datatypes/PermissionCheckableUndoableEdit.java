package com.zalvevio.api.free.datatypes;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * An edit that checks, before it is undone or redone, whether the permissions on its object allow
 * it.
 */
public interface PermissionCheckableUndoableEdit extends UndoableEdit {

	/**
	 * Throws if the edit may not be undone now.
	 */
	public void checkUndoAllowed() throws CannotUndoException;

	/**
	 * Throws if the edit may not be redone now.
	 */
	public void checkRedoAllowed() throws CannotRedoException;
}
