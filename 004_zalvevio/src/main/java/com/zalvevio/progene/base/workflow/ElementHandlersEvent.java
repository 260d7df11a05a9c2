/*
 * Tells listeners how the handlers of one editable workflow element changed, split into four
 * lists: added, removed, updated and connected. The lists are stored as passed, not copied, so
 * later changes by the caller show through the getters. getObject is not supported and throws;
 * listeners reach the element through getElement instead. join always returns false, so the
 * listener framework never merges two of these events into one.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;

public class ElementHandlersEvent implements ObjectEvent {

    /**
     * Any of the four lists may be empty; a null is stored unchecked and reaches listeners as is.
     */
    public ElementHandlersEvent(EditableWorkflowElement element, List<EditableWorkflowHandler> addedHandlers, 
            List<EditableWorkflowHandler> removedHandlers, List<EditableWorkflowHandler> updatedHandlers, List<EditableWorkflowHandler> connectedHandlers) {
        this.element = element;
        this.addedHandlers = addedHandlers;
        this.removedHandlers = removedHandlers;
        this.updatedHandlers = updatedHandlers;
        this.connectedHandlers = connectedHandlers;        
    }
    
    public EditableWorkflowElement getElement() {
        return element;
    }
    
    public List<EditableWorkflowHandler> getAddedHandlers() {
        return addedHandlers;
    }
    
    public List<EditableWorkflowHandler> getRemovedHandlers() {
        return removedHandlers;
    }

    public List<EditableWorkflowHandler> getUpdatedHandlers() {
        return updatedHandlers;
    }
    
    public List<EditableWorkflowHandler> getConnectedHandlers() {
        return connectedHandlers;
    }
    
    private final EditableWorkflowElement element;
    private final List<EditableWorkflowHandler> addedHandlers;
    private final List<EditableWorkflowHandler> removedHandlers;
    private final List<EditableWorkflowHandler> updatedHandlers;
    private final List<EditableWorkflowHandler> connectedHandlers;

    @Override
    public ClcObject getObject() {
        throw new UnsupportedOperationException("Did not expect this to be called");
    }

    @Override
    public boolean join(ObjectEvent event) {
        return false;
    }
    
}
