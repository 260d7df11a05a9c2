/*
 * Downstream side of a dependency whose target is an input element of a non-empty sub-workflow.
 * Whether it counts as a start of control, and so whether it can give injected begin-control
 * infos, depends only on the target's type.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

import java.util.Collection;

class DownstreamDependencyNonEmptyWorkflow extends DownstreamDependency {

    private final InputElementConnectionTarget connectionTarget;

    public DownstreamDependencyNonEmptyWorkflow(final SubWorkflow subWorkflow, final int nestingLevel, final InputElementConnectionTarget connectionTarget) {
        super(subWorkflow, nestingLevel);
        this.connectionTarget = connectionTarget;
    }

    /**
     * True only for begin-control targets; callers such as the finder check this before asking for
     * injected infos.
     */
    @Override
    public boolean isStartOfControl() {
        return connectionTarget instanceof InputElementBeginControlConnectionTarget;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() throws ControlWorkflowUnexpectedExecutionException {
        if (connectionTarget instanceof InputElementBeginControlConnectionTarget) {
            return ((InputElementBeginControlConnectionTarget)connectionTarget).getInjectedBeginControlInfos();
        }
        // Any other target type throws rather than returning an empty collection, so a call made
        // without checking isStartOfControl first fails.
        throw new ControlWorkflowUnexpectedExecutionException("Not supported for connection target " + connectionTarget.getClass().getSimpleName());
    }
    
    /**
     * The finder checks this for an original-begin-control target in order to match the upstream
     * control element.
     */
    public InputElementConnectionTarget getConnectionTarget() {
        return connectionTarget;
    }

    @Override
    public String toString() {
        return connectionTarget.toString();
    }
}
