/*
 * Undoable edit that exchanges an element's role-to-parameter map with a stored one; undo and redo
 * run the same swap, so each call puts back whichever map the previous call replaced.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.clc.workflow.editor.EditableWorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;

import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ElementRolesUndoableEdit extends ClcUndoableEdit {

	/**
	 * Holds the map that is not on the element right now; after each swap it is the element's
	 * former map.
	 */
	private Map<String, WorkflowRole> parametersByRole;

	public ElementRolesUndoableEdit(EditableWorkflowElement element, Map<String, WorkflowRole> next) {
		super(element);
		this.parametersByRole = next;
	}

	protected void performUndo() throws CannotUndoException {
		swapRoles();
	}

	protected void performRedo() throws CannotRedoException {
		swapRoles();
	}

	private void swapRoles() {
		EditableWorkflowElement editableElement = (EditableWorkflowElement) getObject();
		// The current map is read before the new one is set, so it can be kept for the next swap.
		Map<String, WorkflowRole> roles = editableElement.getParametersByRole();
		editableElement.setParametersByRole(parametersByRole);
		parametersByRole = roles;
	}
}
