package com.zalvevio.plugins.workflow;

import com.zalvevio.api.clc.workflow.editor.EditableWorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * An undoable edit for element parameters.
 * 
 * 
 */
public class ElementParametersUndoEdit extends ClcUndoableEdit {

	/**
	 * The parameters being replaced when {@link #performUndo()} or
	 * {@link #performRedo()} is performed. 
	 */
	private WorkflowElementBeanParameterInternal previousParameters;

	/**
	 * Constructs undoable edit. 
	 * 
	 * @param element the edited element
	 * @param previousParameters the parameters this edit is replacing 
	 */
	public ElementParametersUndoEdit(EditableWorkflowElement element, WorkflowElementBeanParameterInternal previousParameters) {
		super(element);
		this.previousParameters = previousParameters;
	}

	protected void performUndo() throws CannotUndoException {
		swapParameters();
	}

	protected void performRedo() throws CannotRedoException {
		swapParameters();
	}

	/**
	 * Replaces the element's parameters and updates {@link #previousParameters}. 
	 */
	private void swapParameters() {
		EditableWorkflowElement editableElement = (EditableWorkflowElement) getObject();
		WorkflowElementBeanParameterInternal parameters = WorkflowElementBeanParameterInternal.from(editableElement);
		editableElement.setParameters(previousParameters);
		previousParameters = parameters;
	}

}
