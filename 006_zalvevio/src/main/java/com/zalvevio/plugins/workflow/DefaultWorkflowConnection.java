/*
 * Represents a directed edge from a source element's output handler to a target element's input
 * handler, carrying a priority that defaults to Integer.MAX_VALUE. Equality and hashing use both
 * handlers and both elements but ignore priority. Serialisation goes through writeReplace into a
 * WorkflowConnectionValue, and restoreState copies such a value back into the fields, so an
 * instance made with the empty constructor can be filled that way.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowConnectionValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.io.ObjectStreamException;

/**
 * Default implementation of the EditableWorkflowConnection.
 * 
 */
final class DefaultWorkflowConnection implements EditableWorkflowConnection, Replaceable {

    private EditableWorkflowHandler inputHandler;
    private EditableWorkflowHandler outputHandler;
    private EditableWorkflowElement target;
    private EditableWorkflowElement source;
    /**
     * Starts at Integer.MAX_VALUE until setPriority or restoreState changes it, and it is carried
     * over by createCopy.
     */
    private int priority = Integer.MAX_VALUE;

    /**
     * Creates a connection by the given elements and handlers.
     * 
     * @param source
     *            The source element.
     * @param target
     *            the target element.
     * @param inputHandler
     *            the target handler.
     * @param outputHandler
     *            the source handler.
     */
    DefaultWorkflowConnection(final EditableWorkflowElement source,
        final EditableWorkflowElement target,
        final EditableWorkflowHandler inputHandler,
        final EditableWorkflowHandler outputHandler) {
        this.target = target;
        this.source = source;
        this.inputHandler = inputHandler;
        this.outputHandler = outputHandler;
    }

    /**
     * Creates an empty connection.
     * 
     */
    DefaultWorkflowConnection() {
        // NOP
    }

    public WorkflowConnection createCopy() {
        // Both elements and both handlers are replaced by their own copies, so the copy shares no
        // endpoint objects with this connection; whether it equals the original depends on how
        // those copies implement equals.
        final DefaultWorkflowConnection connection =
            new DefaultWorkflowConnection(
                source.createCopy(),
                target.createCopy(),
                inputHandler.createCopy(),
                outputHandler.createCopy());
        // Priority is set after construction, since the constructor leaves it at its default.
        connection.priority = this.priority;
        return connection;
    }

    @Override
    public void setPriority(final int prio) {
        this.priority = prio;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * @see EditableWorkflowConnection#getSource()
     */
    @Override
    public EditableWorkflowElement getSource() {
        return source;
    }

    /**
     * @see EditableWorkflowConnection#getInputReference()
     */
    @Override
    public EditableWorkflowHandler getInputReference() {
        return inputHandler;
    }

    /**
     * @see EditableWorkflowConnection#getOutputReference()
     */
    @Override
    public EditableWorkflowHandler getOutputReference() {
        return outputHandler;
    }

    /**
     * @see com.zalvevio.api.base.workflow.WorkflowConnection#isWorkflowInput()
     */
    @Override
    public boolean isWorkflowInput() {
        // Whether this edge enters the workflow depends only on the source element's input role.
        return source.isInput();
    }

    /**
     * @see com.zalvevio.api.base.workflow.WorkflowConnection#isWorkflowOutput()
     */
    @Override
    public boolean isWorkflowOutput() {
        // Whether this edge leaves the workflow depends only on the target element's output role.
        return target.isOutput();
    }

    /**
     * @see com.zalvevio.api.base.workflow.WorkflowConnection#getTarget()
     */
    @Override
    public EditableWorkflowElement getTarget() {
        return target;
    }

    /**
     * Returns the handler on the target side of the connection.
     */
    public WorkflowHandler getInputHandler() {
        // Returns the same object as getInputReference, typed as a plain WorkflowHandler.
        return inputHandler;
    }

    @Override
    public String toString() {
        return "DefaultWorkflowConnection [source=" + source + ", target=" + target + "]";
    }

    /**
     * Priority is excluded to match equals, so two connections that differ only in priority hash
     * and compare alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        WorkflowHandler inputReference = getInputReference();
        result = prime * result + (inputReference == null ? 0 : inputReference.hashCode());
        WorkflowHandler outputReference = getOutputReference();
        result = prime * result + (outputReference == null ? 0 : outputReference.hashCode());
        result = prime * result + (source == null ? 0 : source.hashCode());
        result = prime * result + (target == null ? 0 : target.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DefaultWorkflowConnection other = (DefaultWorkflowConnection)obj;
        // Handlers are read through their getters, while elements are compared through fields,
        // each treating two nulls as equal.
        WorkflowHandler inputReference = getInputReference();
        WorkflowHandler outputReference = getOutputReference();
        if (inputReference == null) {
            if (other.getInputReference() != null) {
                return false;
            }
        } else if (!inputReference.equals(other.getInputReference())) {
            return false;
        }
        if (outputReference == null) {
            if (other.getOutputReference() != null) {
                return false;
            }
        } else if (!outputReference.equals(other.getOutputReference())) {
            return false;
        }
        if (source == null) {
            if (other.source != null) {
                return false;
            }
        } else if (!source.equals(other.source)) {
            return false;
        }
        if (target == null) {
            if (other.target != null) {
                return false;
            }
        } else if (!target.equals(other.target)) {
            return false;
        }
        return true;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value snapshots endpoints, handlers and priority, matching what restoreState reads
        // back.
        final WorkflowConnectionValue value = new WorkflowConnectionValue();
        value.target = target;
        value.source = source;
        value.input = getInputReference();
        value.output = getOutputReference();
        value.priority = priority;
        return value;
    }

    @Override
    public void restoreState(final Object state) throws ObjectStreamException {
        // The casts assume the value holds editable elements and handlers, as writeReplace
        // produces; any other content fails with a ClassCastException.
        WorkflowConnectionValue value = (WorkflowConnectionValue)state;
        target = (EditableWorkflowElement)value.target;
        source = (EditableWorkflowElement)value.source;
        inputHandler = (EditableWorkflowHandler)value.input;
        outputHandler = (EditableWorkflowHandler)value.output;
        priority = value.priority;
    }

}
