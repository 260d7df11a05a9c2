/*
 * Undoable edit for an element's map of parameters by workflow role. applyChange toggles the
 * element between the map given at construction and the map it held before.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Map;

/**
 * Undoable edit for {@link EditableWorkflowElement#setParametersByRole(Map)}.
 */
class ParametersByRoleEdit extends ElementUndoableEdit {
    private static final long serialVersionUID = 1L;
    private Map<String, WorkflowRole> parametersByRole;

    ParametersByRoleEdit(EditableWorkflowElement element, Map<String, WorkflowRole> parametersByRole) {
        super(element);
        this.parametersByRole = parametersByRole;
    }

    @Override
    protected void applyChange() {
        // The current map is read before the setter runs, so it can be kept for the next call,
        // which swaps the two maps back.
        Map<String, WorkflowRole> temp = this.element.getParametersByRole();
        this.element.setParametersByRole(this.parametersByRole);
        this.parametersByRole = temp; // Change things around for possible redo
    }
}
