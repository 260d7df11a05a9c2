package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

/**
 * Exception thrown by {@link SubWorkflowSplitter} when the workflow contains cycles.
 */
public class CyclicWorkflowException extends SubWorkflowSplitterElementRelatedException {

    private static final long serialVersionUID = 1L;

    public CyclicWorkflowException(Collection<WorkflowElement> elementsInCycles) {
        // The message is fixed; the elements in cycles carry the detail.
        super("Cycles in workflow", elementsInCycles);
    }

}
