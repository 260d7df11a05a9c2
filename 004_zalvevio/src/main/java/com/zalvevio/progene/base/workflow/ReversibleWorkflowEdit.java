package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * {@link WorkflowUndoableEdit} whose undo and redo are expressed as {@link #applyChange()}
 * and {@link #revertChange()}. A flag given at construction decides which of the two
 * runs on undo; the other one runs on redo.
 */
abstract class ReversibleWorkflowEdit extends WorkflowUndoableEdit {
	private static final long serialVersionUID = -5691625827780525867L;
	
	/**
	 * Fixed at construction. It decides whether undo reverts or applies, so one subclass can
	 * record either direction of a change.
	 */
	private final boolean applyOnUndo;

	
	/**
	 * @param workflow the workflow being modified
	 * @param applyOnUndo If true, call {@link #revertChange()} on undo and
	 * {@link #applyChange()} on redo.  If false, do the opposite (that is,
	 * call {@link #applyChange()} on undo and {@link #revertChange()} on
	 * redo).
	 */
	protected ReversibleWorkflowEdit(EditableWorkflow workflow, boolean applyOnUndo) {
		super(workflow);
		this.applyOnUndo = applyOnUndo;
	}

	/**
	 * Final so subclasses keep the pairing: undo and redo always run opposite methods of
	 * applyChange and revertChange.
	 */
	protected final void performUndo() throws CannotUndoException {
			if (applyOnUndo) {
				revertChange();
			} else {
				applyChange();
			}
	}

	protected final void performRedo() throws CannotRedoException {
			if (applyOnUndo) {
				applyChange();
			} else {
				revertChange();
			}
	}
	
	/**
	 * Apply the change relative to which undo and redo should be
	 * performed.
	 */
	protected abstract void applyChange();
	
	/**
	 * Revert the change made by {@link #applyChange()} back to
	 * its original value.
	 */
	protected abstract void revertChange();
}
