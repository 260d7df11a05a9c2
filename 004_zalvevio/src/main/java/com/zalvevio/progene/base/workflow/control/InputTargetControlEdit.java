/*
 * Injection source for an input-element connection target in a sub-workflow at a given index.
 * Injection is possible only for the begin-control kind of target. isInjectable and
 * getInjectedInfos use the same instanceof test, so a true result from isInjectable means
 * getInjectedInfos returns the target's injected begin-control infos instead of throwing.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

class InputTargetControlEdit extends InjectionSource {
    private final InputElementConnectionTarget target;

    public InputTargetControlEdit(SubWorkflow subWorkflow, int index, InputElementConnectionTarget target) {
        super(subWorkflow, index);
        this.target = target;
    }

    @Override
    public boolean isInjectable() {
        return this.target instanceof InputElementBeginControlConnectionTarget;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowGraphException {
        if (this.target instanceof InputElementBeginControlConnectionTarget) {
            return ((InputElementBeginControlConnectionTarget)this.target).getInjectedBeginControlInfos();
        } else {
            // Any other target type is reported by its simple class name, e.g. "Not supported for
            // connection target X" for a target of class X.
            throw new WorkflowGraphException("Not supported for connection target " + this.target.getClass().getSimpleName());
        }
    }

    public InputElementConnectionTarget getTarget() {
        return this.target;
    }

    @Override
    public String toString() {
        return this.target.toString();
    }
}
