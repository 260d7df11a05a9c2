/*
 * Narrows WorkflowConnection so its endpoints come back as editable elements and handlers, and
 * adds a setter for the connection's priority.
 */
package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowConnection;

public interface EditableWorkflowConnection extends WorkflowConnection {
    @Override
    EditableWorkflowHandler getInputReference();

    @Override
    EditableWorkflowHandler getOutputReference();

    @Override
    EditableWorkflowElement getSource();

    @Override
    EditableWorkflowElement getTarget();

    void setPriority(int priority);
}
