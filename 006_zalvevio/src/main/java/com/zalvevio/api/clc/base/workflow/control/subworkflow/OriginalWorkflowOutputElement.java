package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * A connection target for an output element, used for copying connections.
 */
public class OriginalWorkflowOutputElement extends OriginalWorkflowInOutElement implements ConnectionTarget {

    /**
     * Adds no state; only marks the wrapped element as a ConnectionTarget.
     */
    public OriginalWorkflowOutputElement(WorkflowElement originalElement) {
        super(originalElement);
    }

}
