/*
 * Base for undo entries that add or remove a set of workflow items: a subclass supplies the actual
 * add and remove steps, and one flag picks which of them undo and redo run, so the two stay
 * inverse.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

abstract class AbstractAddRemoveUndo extends EditableWorkflowUndo {

	private static final long serialVersionUID = -5691625827780525867L;
	
	/**
	 * True when the recorded action was an addition, so undo removes and redo re-adds; false swaps
	 * the two steps.
	 */
	private final boolean isAdding;
	
	protected AbstractAddRemoveUndo(EditableWorkflow workflow,boolean isAdding) {
		super(workflow);
		this.isAdding = isAdding;
	}
	
	protected final void performUndo() throws CannotUndoException {
		if (isAdding) {
			doRemove();
		} else {
			doAdd();
		}
	}

	protected final void performRedo() throws CannotRedoException {
		if (isAdding) {
			doAdd();
		} else {
			doRemove();
		}
	}

	/**
	 * Method for doing an actual addition of elements.
	 */
	protected abstract void doAdd();
	
	/**
	 * Method for doing an actual removal of elements.
	 */
	protected abstract void doRemove();
	
}
