/*
 * Wraps a begin control that acts as a connection source. Because it is not an output, the
 * output-side queries return null and false. The begin control's input info and its from-channel
 * key are offered through extra accessors. The to-channel key and the text form come straight from
 * the begin control.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Upstream dependency on a begin control acting as connection source.
 */
class UpstreamDependencyWithBeginControl extends UpstreamDependency {

    private final BeginControlAsConnectionSource beginControl;

    public UpstreamDependencyWithBeginControl(SubWorkflow subWorkflow, Integer priority,
                                              BeginControlAsConnectionSource beginControl) {
        super(subWorkflow, priority);
        this.beginControl = beginControl;
    }

    @Override
    public ControlWorkflowOutputInfo getControlInfo() {
        // A begin control has no output info. Its input-side info is exposed separately through
        // getStartControlInfo.
        return null;
    }

    @Override
    public boolean isEndOfControl() {
        // Always false, because the source is a begin control rather than an end control.
        return false;
    }

    public BeginControlAsConnectionSource getBeginControl() {
        return beginControl;
    }

    public ControlWorkflowInputInfo getStartControlInfo() {
        return beginControl.getInfo();
    }

    /**
     * Unlike the other upstream subclasses, this one also exposes the key of the channel the begin
     * control came from, next to the inherited to-channel key.
     */
    public String getOriginalFromChannelClassKey() {
        return beginControl.getOriginalFromChannelClassKey();
    }

    @Override
    public String getOriginalToInputChannelClassKey() {
        return beginControl.getOriginalToChannelClassKey();
    }

    @Override
    public String toString() {
        return beginControl.toString();
    }
}
