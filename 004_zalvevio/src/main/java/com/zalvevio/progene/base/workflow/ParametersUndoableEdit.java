/*
 * Undo edit that swaps the element's parameter set with a stored one, so one step serves both undo
 * and redo.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

class ParametersUndoableEdit extends ElementUndoableEdit {

	private static final long serialVersionUID = 1L;

	private WorkflowElementBeanParameterInternal parameters;

	ParametersUndoableEdit(EditableWorkflowElement element, WorkflowElementBeanParameterInternal parameters) {
		super(element);
		this.parameters = parameters;
	}

	@Override
	protected void applyChange() {
		// The current parameters are read before they are replaced and then kept, so the next call
		// restores exactly what this call overwrote.
		WorkflowElementBeanParameterInternal current = WorkflowElementBeanParameterInternal.getFrom(element);
		element.setParameters(parameters);
		parameters = current;
	}

}
