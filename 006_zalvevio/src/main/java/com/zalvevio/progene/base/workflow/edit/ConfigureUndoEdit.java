/*
 * Undo entry for a change of an element's parameters, where each change call swaps the stored
 * parameters with the element's current ones.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

class ConfigureUndoEdit extends EditableWorkflowElementEdit {

	private static final long serialVersionUID = 1L;
	private WorkflowElementBeanParameterInternal params;

	ConfigureUndoEdit(EditableWorkflowElement workflowElement, WorkflowElementBeanParameterInternal params) {
		super(workflowElement);
		this.params = params;
	}

	@Override
	protected void change() {
		// Read before setting, so after the call the field holds what the next call must put back.
		WorkflowElementBeanParameterInternal current = WorkflowElementBeanParameterInternal.getFrom(element);
		element.setParameters(params);
		params = current;

	}

}
