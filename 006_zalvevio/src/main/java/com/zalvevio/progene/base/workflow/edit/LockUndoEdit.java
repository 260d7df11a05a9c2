/*
 * Undo entry for a change of an element's parameter-to-role map. Change swaps the stored map with
 * the element's current one, so undo and redo each restore the map that the other replaced.
 */
package com.zalvevio.progene.base.workflow.edit;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Map;

class LockUndoEdit extends EditableWorkflowElementEdit {

	private static final long serialVersionUID = 1L;
	private Map<String, WorkflowRole> parameterRole;

	LockUndoEdit(EditableWorkflowElement workflowElement, Map<String, WorkflowRole> stages) {
		super(workflowElement);
		this.parameterRole = stages;
	}

	@Override
	protected void change() {
		Map<String,WorkflowRole> current = element.getParametersByRole();
		element.setParametersByRole(parameterRole);
		parameterRole = current;
		
	}

}
