/*
 * Pairs a SubWorkflowKey with the Workflow it names. size delegates to that workflow, and toString
 * renders the key followed by the names of its elements.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

/**
 * A sub-workflow with a key and operations which can be performed on it.
 */
public class SubWorkflow {

    private final SubWorkflowKey key;
    private final Workflow workflow;

    public SubWorkflow(SubWorkflowKey key, Workflow workflow) {
        this.key = key;
        this.workflow = workflow;
    }

    public SubWorkflowKey getKey() {
        return key;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public boolean isEmpty() {
        return false;
    }

    public int size() {
        return workflow.size();
    }

    @Override
    public String toString() {
        // Every element name gets a trailing "; ", the last one included, so a workflow with
        // elements A and B prints as "<key> (A; B; )" and one with no elements prints as "<key>
        // ()".
        StringBuilder sb = new StringBuilder();
        sb.append(key);
        Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
        sb.append(" (");
        for (WorkflowElement element : elements) {
            sb.append(element.getName()).append("; ");
        }
        sb.append(")");
        return sb.toString();
    }

}
