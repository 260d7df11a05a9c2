/*
 * Represents one edge of a workflow graph as data: the source and target element beans, handler
 * beans for the output channel and the input channel, two flags and an integer priority. The
 * element beans are held by reference, so a connection only makes sense next to the workflow bean
 * whose collections hold those same instances.
 */
package com.zalvevio.api.clc.workflows.bean;

import java.io.Serializable;

/**
 * Serializable form of a connection from an output channel of one element to an input channel of
 * another.
 */
public class WorkflowConnectionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private WorkflowElementBean source;
    private WorkflowElementBean target;
    private WorkflowHandlerBean outputChannelReference;
    private WorkflowHandlerBean inputChannelReference;
    /**
     * These flags are set apart from the element beans' own input and output flags; nothing in
     * this class keeps the two in step.
     */
    private boolean workflowInput;
    private boolean workflowOutput;
    private int priority;

    public WorkflowConnectionBean() {
    }

    /**
     * A copy; the channel references are copied, the source and target beans are shared, since
     * they belong to the workflow bean's element lists.
     */
    public WorkflowConnectionBean(WorkflowConnectionBean other) {
        this.source = other.source;
        this.target = other.target;
        // Each handler is copied with the WorkflowHandlerBean copy constructor, which gives the
        // copy its own types list, so editing a channel's types on the copy leaves the original
        // alone; a null reference stays null.
        this.outputChannelReference = other.outputChannelReference == null ? null : new WorkflowHandlerBean(other.outputChannelReference);
        this.inputChannelReference = other.inputChannelReference == null ? null : new WorkflowHandlerBean(other.inputChannelReference);
        this.workflowInput = other.workflowInput;
        this.workflowOutput = other.workflowOutput;
        this.priority = other.priority;
    }

    public WorkflowElementBean getSource() {
        return source;
    }

    public void setSource(WorkflowElementBean source) {
        this.source = source;
    }

    public WorkflowElementBean getTarget() {
        return target;
    }

    public void setTarget(WorkflowElementBean target) {
        this.target = target;
    }

    public WorkflowHandlerBean getOutputChannelReference() {
        return outputChannelReference;
    }

    public void setOutputChannelReference(WorkflowHandlerBean outputChannelReference) {
        this.outputChannelReference = outputChannelReference;
    }

    public WorkflowHandlerBean getInputChannelReference() {
        return inputChannelReference;
    }

    public void setInputChannelReference(WorkflowHandlerBean inputChannelReference) {
        this.inputChannelReference = inputChannelReference;
    }

    public boolean isWorkflowInput() {
        return workflowInput;
    }

    public void setWorkflowInput(boolean workflowInput) {
        this.workflowInput = workflowInput;
    }

    public boolean isWorkflowOutput() {
        return workflowOutput;
    }

    public void setWorkflowOutput(boolean workflowOutput) {
        this.workflowOutput = workflowOutput;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // Prints source and target through their own toString, so each shows the element's id,
        // name and classKey; a missing end prints as null.
        return "WorkflowConnectionBean [source=" + source + ", target=" + target + "]";
    }
}
