/*
 * Injection source that wraps an end-control connection target in a sub-workflow at a given index.
 * It never supports injection: isInjectable is always false and asking for injected infos always
 * throws. isInjectable therefore tells callers in advance that getInjectedInfos will fail, and the
 * wrapper mainly exposes the target and its control-output info.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

class EndControlTargetEdit extends InjectionSource {
    private final EndControlAsConnectionTarget target;

    public EndControlTargetEdit(SubWorkflow subWorkflow, int index, EndControlAsConnectionTarget target) {
        super(subWorkflow, index);
        this.target = target;
    }

    @Override
    public boolean isInjectable() {
        return false;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowGraphException {
        throw new WorkflowGraphException("Not supported for end-control as target");
    }

    public EndControlAsConnectionTarget getTarget() {
        return target;
    }

    /**
     * Delegates to the target on each call, so the info is not cached here.
     */
    public ControlWorkflowOutputInfo getControlOutputInfo() {
        return target.getInfo();
    }

    @Override
    public String toString() {
        return this.target.toString();
    }
}
