/*
 * Base for an input dependency on another sub-workflow. It stores that sub-workflow next to the
 * priority held by InputDependency, and leaves control info, end-of-control status and the text
 * form to subclasses.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

abstract class UpstreamDependency extends InputDependency {

    private final SubWorkflow subWorkflow;

    public UpstreamDependency(SubWorkflow subWorkflow, Integer priority) {
        super(priority);
        this.subWorkflow = subWorkflow;
    }

    public SubWorkflow getSubWorkflow() {
        return subWorkflow;
    }

    public abstract ControlWorkflowOutputInfo getControlInfo();

    public abstract boolean isEndOfControl();

    @Override
    public abstract String toString();
}
