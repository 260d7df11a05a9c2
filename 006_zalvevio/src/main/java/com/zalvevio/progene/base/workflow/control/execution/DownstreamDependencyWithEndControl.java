/*
 * Downstream side of a dependency whose target is the end control of a sub-workflow. It never
 * counts as a start of control, so the finder marks any path that reaches it as not
 * connection-based.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

class DownstreamDependencyWithEndControl extends DownstreamDependency {

    private final EndControlAsConnectionTarget endControl;

    public DownstreamDependencyWithEndControl(final SubWorkflow subWorkflow, final int nestingLevel, final EndControlAsConnectionTarget endControl) {
        super(subWorkflow, nestingLevel);
        this.endControl = endControl;
    }

    @Override
    public boolean isStartOfControl() {
        return false;
    }

    /**
     * Always throws, because an end control carries no injected begin-control infos; callers must
     * check isStartOfControl first.
     */
    @Override
    public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() throws ControlWorkflowUnexpectedExecutionException {
        throw new ControlWorkflowUnexpectedExecutionException("Not supported for end-control as target");
    }
    
    public EndControlAsConnectionTarget getEndControl() {
        return endControl;
    }
    /**
     * Passes the call on to the end-control target's own output info.
     */
    public ControlWorkflowOutputInfo getEndControlInfo() {
        return endControl.getInfo();
    }

    @Override
    public String toString() {
        return endControl.toString();
    }
}
