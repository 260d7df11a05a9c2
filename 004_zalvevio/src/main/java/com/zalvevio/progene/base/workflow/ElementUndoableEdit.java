/*
 * Base for undo edits on one editable workflow element where undo and redo run the same operation.
 * Both paths call applyChange, so a subclass must make that method a toggle that switches the
 * element between its two states on each call.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

abstract class ElementUndoableEdit extends ClcUndoableEdit {

	private static final long serialVersionUID = 1L;

	protected final EditableWorkflowElement element;

	ElementUndoableEdit(EditableWorkflowElement element) {
		super(element);
		this.element = element;
	}

	@Override
	protected void performUndo() throws CannotUndoException {
		applyChange();
	}

	@Override
	protected void performRedo() throws CannotRedoException {
		applyChange();
	}

	/**
	 * Runs once per undo and once per redo, so each call must reverse the previous one.
	 */
	protected abstract void applyChange();

}
