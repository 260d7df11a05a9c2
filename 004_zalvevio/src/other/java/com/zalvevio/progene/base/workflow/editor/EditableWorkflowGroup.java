package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowIdentifiable;

import java.util.List;

/**
 * A group of elements in the workflow.
 */
public interface EditableWorkflowGroup extends WorkflowNumbered, WorkflowIdentifiable, WorkflowLocatable {

    /**
     * Gets the elements of the group.
     *
     * @return the elements
     */
    List<EditableWorkflowElement> getElements();

    /**
     * Gets the connections between the elements in the group.
     *
     * @return the connections
     */
    List<EditableWorkflowConnection> getConnections();

    /**
     * Adds an element to the group.
     *
     * @param element        the element to add
     * @param connectionsIn  the connections to this element
     */
    void addElement(EditableWorkflowElement element, List<EditableWorkflowConnection> connectionsIn);

    /**
     * Removes the element.
     * @param element the element to remove
     */
    void removeElement(EditableWorkflowElement element);

    /**
     * Checks if the group is empty.
     *
     * @return true if the group is empty
     */
    boolean isEmpty();

    /**
     * Creates a copy of the group.
     *
     * @return the copy
     */
    EditableWorkflowGroup createCopy();
}
