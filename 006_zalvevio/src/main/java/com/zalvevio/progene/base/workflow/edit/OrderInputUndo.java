package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Will undo and redo a change in the order of workflow inputs.
 */
public final class OrderInputUndo extends EditableWorkflowUndo{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both lists are complete orderings, not a single moved item, so each direction replaces the
	 * whole order.
	 */
	private final List<EditableWorkflowElement> newWorkflowInputs;
	private final List<EditableWorkflowElement> oldWorkflowInputs;

	
	/**
	 * @param newWorkflowInputs the order of workflow inputs after the move
	 * @param oldWorkflowInputs the order of workflow inputs before the move
	 */
	public OrderInputUndo(EditableWorkflow workflow, List<EditableWorkflowElement> newWorkflowInputs, List<EditableWorkflowElement> oldWorkflowInputs) {
		super(workflow);
		this.newWorkflowInputs = newWorkflowInputs;
		this.oldWorkflowInputs = oldWorkflowInputs;
	}
	
	/**
	 * Restores the order from before the move. The lists are held by reference, so callers must
	 * not change them afterwards.
	 */
	@Override
	protected void performUndo() throws CannotUndoException {
		workflow.updateWorkflowInputOrder(oldWorkflowInputs);
	}
	
	@Override
	protected void performRedo() throws CannotRedoException {
		workflow.updateWorkflowInputOrder(newWorkflowInputs);
	}

}
