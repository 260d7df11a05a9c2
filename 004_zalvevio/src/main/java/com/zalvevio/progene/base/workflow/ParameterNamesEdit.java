/*
 * Undoable edit that replaces an element's parameter-name map. Each applyChange call swaps the
 * stored map with the element's current one, so a second call restores the earlier map and a third
 * reapplies the new one.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.Map;

/**
 * Undoable edit for parameter name changes.
 */
class ParameterNamesEdit extends ElementUndoableEdit {
    private static final long serialVersionUID = 1L;
    private Map<String, String> parameterNames;

    ParameterNamesEdit(EditableWorkflowElement element, Map<String, String> parameterNames) {
        super(element);
        this.parameterNames = parameterNames;
    }

    @Override
    protected void applyChange() {
        Map<String, String> temp = this.element.getParameterNames();
        this.element.setParameterNames(this.parameterNames);
        this.parameterNames = temp; // Change things around for possible redo
    }
}
