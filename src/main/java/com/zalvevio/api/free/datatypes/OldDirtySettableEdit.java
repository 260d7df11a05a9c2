package com.zalvevio.api.free.datatypes;

import javax.swing.undo.UndoableEdit;

/**
 * An edit that keeps the dirty state its object had, to restore it on undo or redo.
 */
public interface OldDirtySettableEdit extends UndoableEdit {

	/**
	 * Sets the dirty state to restore on the next undo or redo.
	 */
	public void setOldDirty(boolean flag);
}
