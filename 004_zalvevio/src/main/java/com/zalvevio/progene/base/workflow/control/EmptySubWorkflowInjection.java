/*
 * Injection source for a begin-control connection whose target is an empty sub-workflow. It always
 * reports itself injectable and takes both its injected begin-control infos and its string form
 * from the wrapped target.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

class EmptySubWorkflowInjection extends InjectionSource {

    private final BeginControlInEmptySubWorkflowConnectionTarget target;

    /**
     * The value i is passed to the base class as the nesting level; anything above
     * InjectionSource.DEFAULT_LEVEL counts as nested.
     */
    public EmptySubWorkflowInjection(SubWorkflow key, int i, BeginControlInEmptySubWorkflowConnectionTarget target) {
        super(key, i);
        this.target = target;
    }

    @Override
    public boolean isInjectable() {
        return true;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedInfos() {
        return target.getInjectedBeginControlInfos();
    }
    public BeginControlInEmptySubWorkflowConnectionTarget getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return target.toString();
    }
}
