package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;

/**
 * One element within this with an output value will cause the specified element to be executed
 */
class OriginalOutputDependencyOnBeginControl extends OriginalOutputDependency {

    /**
     * There is no toString override, so this prints only the element name, without the begin
     * control in front of it.
     */
    private final BeginControlAsConnectionSource beginControl;

    public OriginalOutputDependencyOnBeginControl(WorkflowElement originalElement, BeginControlAsConnectionSource beginControl) {
        super(originalElement);
        this.beginControl = beginControl;
    }

    public BeginControlAsConnectionSource getBeginControl() {
        return beginControl;
    }

}
