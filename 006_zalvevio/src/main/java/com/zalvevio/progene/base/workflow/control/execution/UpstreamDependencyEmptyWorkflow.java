/*
 * Answers every query from the end control of an empty sub-workflow: the control info, the channel
 * class key and the text form are all taken from it.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Upstream dependency on the end control of an empty sub-workflow.
 */
class UpstreamDependencyEmptyWorkflow extends UpstreamDependency {

    private final EndControlInEmptyConnectionSource endControl;

    public UpstreamDependencyEmptyWorkflow(SubWorkflow subWorkflow, Integer priority, EndControlInEmptyConnectionSource endControl) {
        super(subWorkflow, priority);
        this.endControl = endControl;
    }

    @Override
    public ControlWorkflowOutputInfo getControlInfo() {
        return endControl.getInfo();
    }

    @Override
    public boolean isEndOfControl() {
        // Returns true with no check, because the source here is always an end control. The
        // non-empty variant has to test its source type instead.
        return true;
    }

    @Override
    public String getOriginalToInputChannelClassKey() {
        return endControl.getOriginalToChannelClassKey();
    }

    @Override
    public String toString() {
        return endControl.toString();
    }
}
