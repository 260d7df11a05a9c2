/*
 * Declares one operation that links a source editable workflow element to a target element.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

public interface WorkflowElementConnector
{
    public void connect(EditableWorkflowElement from, EditableWorkflowElement to);
}
