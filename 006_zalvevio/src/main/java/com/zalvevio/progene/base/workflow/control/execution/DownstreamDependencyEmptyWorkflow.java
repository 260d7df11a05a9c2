/*
 * Downstream side of a dependency whose target is a begin control inside an empty sub-workflow. It
 * always counts as a start of control and passes begin-control queries on to that target.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

class DownstreamDependencyEmptyWorkflow extends DownstreamDependency {

    private final BeginControlInEmptySubWorkflowConnectionTarget beginControl;

    public DownstreamDependencyEmptyWorkflow(final SubWorkflow subWorkflow, final int nestingLevel, final BeginControlInEmptySubWorkflowConnectionTarget beginControl) {
        super(subWorkflow, nestingLevel);
        this.beginControl = beginControl;
    }

    /**
     * Always true, so the finder always reads this dependency's injected infos.
     */
    @Override
    public boolean isStartOfControl() {
        return true;
    }
    
    @Override
    public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() {
        return beginControl.getInjectedBeginControlInfos();
    }
    
    /**
     * The finder compares this target's original control element with the upstream control it is
     * following.
     */
    public BeginControlInEmptySubWorkflowConnectionTarget getBeginControl() {
        return beginControl;
    }

    @Override
    public String toString() {
        return beginControl.toString();
    }
}
