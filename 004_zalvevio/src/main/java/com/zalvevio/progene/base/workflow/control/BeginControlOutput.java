/*
 * Pairs a workflow element with the begin-control connection source that leads to it.
 * SubWorkflowConnectionIndex.createOutputInfo builds one for each output connection whose source
 * is a BeginControlAsConnectionSource.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;

class BeginControlOutput extends ElementHolder {

    private final BeginControlAsConnectionSource beginConnectionSource;

    public BeginControlOutput(final WorkflowElement originalElement, final BeginControlAsConnectionSource beginConnectionSource) {
        super(originalElement);
        this.beginConnectionSource = beginConnectionSource;
    }

    /**
     * Callers use this to reach the begin control behind the output.
     */
    public BeginControlAsConnectionSource getBeginConnectionSource() {
        return beginConnectionSource;
    }
}
