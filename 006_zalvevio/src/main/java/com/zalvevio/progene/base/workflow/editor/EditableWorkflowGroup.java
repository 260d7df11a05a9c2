/*
 * Declares a movable, numbered group of editable elements with its own list of connections.
 * addElement takes an element together with its connections, and isEmpty reports when the group
 * holds nothing.
 */
package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowIdentifiable;

import java.util.List;

public interface EditableWorkflowGroup extends WorkflowNumbered, WorkflowIdentifiable, WorkflowLocatable {
    List<EditableWorkflowElement> getElements();

    List<EditableWorkflowConnection> getConnections();

    void addElement(EditableWorkflowElement workflowElement, List<EditableWorkflowConnection> connections);

    void removeElement(EditableWorkflowElement workflowElement);

    boolean isEmpty();

    EditableWorkflowGroup createCopy();
}
