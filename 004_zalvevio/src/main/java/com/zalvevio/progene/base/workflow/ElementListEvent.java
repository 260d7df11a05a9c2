/*
 * Reports a list of editable elements of a workflow to listeners, with the workflow as the event's
 * object. The constructor copies the given elements into the event's own list, so later changes to
 * the caller's list don't show here. join returns false, so events are never merged.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import java.util.List;

public class ElementListEvent implements ObjectEvent {
    
    public ElementListEvent(EditableWorkflow workflow, List<EditableWorkflowElement> elements) {
        this.workflow = workflow;
        this.elements.addAll(elements);
    }
    
    @Override
    public ClcObject getObject() {
        return workflow;
    }
    
    public List<EditableWorkflowElement> getElements() {
        // Returns the internal list itself, so a caller that modifies it changes this event.
        return elements;
    }

    private final EditableWorkflow workflow;        
    private final List<EditableWorkflowElement> elements = CreateList.of();

    @Override
    public boolean join(ObjectEvent event) {
        return false;
    }
}
