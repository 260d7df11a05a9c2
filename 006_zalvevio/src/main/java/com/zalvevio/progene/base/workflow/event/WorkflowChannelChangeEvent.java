/*
 * Carries one element's input and output handler lists from before and after a change, so a
 * listener can compare them. All five values are fixed at construction, and the lists are stored
 * as given, not copied. getObject always throws, so listeners reach the element through
 * getElement. join always returns false, so this event never absorbs a later one.
 */
package com.zalvevio.progene.base.workflow.event;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;

public class WorkflowChannelChangeEvent implements ObjectEvent {

    private final EditableWorkflowElement element;
    private final List<EditableWorkflowHandler> oldInputHandlers;
    private final List<EditableWorkflowHandler> newInputHandlers;
    private final List<EditableWorkflowHandler> oldOutputHandlers;
    private final List<EditableWorkflowHandler> newOutputHandlers;

    /**
     * The arguments run old inputs, new inputs, old outputs, new outputs. All four have the same
     * List type, so swapping two still compiles and only shows up as wrong data in listeners.
     */
    public WorkflowChannelChangeEvent(EditableWorkflowElement element,
                                      List<EditableWorkflowHandler> oldInputHandlers,
                                      List<EditableWorkflowHandler> newInputHandlers,
                                      List<EditableWorkflowHandler> oldOutputHandlers,
                                      List<EditableWorkflowHandler> newOutputHandlers) {
        this.element = element;
        this.oldInputHandlers = oldInputHandlers;
        this.newInputHandlers = newInputHandlers;
        this.oldOutputHandlers = oldOutputHandlers;
        this.newOutputHandlers = newOutputHandlers;
    }

    public EditableWorkflowElement getElement() {
        return element;
    }

    public List<EditableWorkflowHandler> getOldInputHandlers() {
        return oldInputHandlers;
    }

    public List<EditableWorkflowHandler> getNewInputHandlers() {
        return newInputHandlers;
    }

    public List<EditableWorkflowHandler> getOldOutputHandlers() {
        return oldOutputHandlers;
    }

    public List<EditableWorkflowHandler> getNewOutputHandlers() {
        return newOutputHandlers;
    }

    @Override
    public ClcObject getObject() {
        // Unlike WorkflowSelectionEvent, this event offers no ClcObject at all.
        throw new UnsupportedOperationException("Did not expect this to be called");
    }

    public boolean join(ObjectEvent newEvent) {
        return false;
    }
}
