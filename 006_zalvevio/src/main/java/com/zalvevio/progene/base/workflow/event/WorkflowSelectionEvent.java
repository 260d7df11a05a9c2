/*
 * Reports which elements are selected in a workflow; unlike the change events, getObject returns
 * the workflow itself.
 */
package com.zalvevio.progene.base.workflow.event;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.List;

public class WorkflowSelectionEvent implements ObjectEvent {
    private final EditableWorkflow workflow;
    /**
     * Filled by copying the caller's list in the constructor, so later changes to that list do not
     * reach the event; the getter hands out this internal list itself.
     */
    private final List<EditableWorkflowElement> selectedElements = CreateList.of();


    public WorkflowSelectionEvent(EditableWorkflow workflow, List<EditableWorkflowElement> selectedElements) {
        this.workflow = workflow;
        this.selectedElements.addAll(selectedElements);
    }

    @Override
    public ClcObject getObject() {
        return workflow;
    }

    public List<EditableWorkflowElement> getSelectedElements() {
        return selectedElements;
    }

    public boolean join(ObjectEvent newEvent) {
        return false;
    }
}
