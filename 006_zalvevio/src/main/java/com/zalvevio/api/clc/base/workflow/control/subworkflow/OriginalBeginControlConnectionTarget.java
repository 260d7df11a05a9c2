package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * A connection target for a control element in a sub-workflow.
 */
public interface OriginalBeginControlConnectionTarget extends BeginControlConnectionTarget {

    /**
     * Get a reference to the original control element.
     *
     * @return a reference to the control element in the original non-flattened work flow.
     */
    WorkflowElement getOriginalControlElement();

}
