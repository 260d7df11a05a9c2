/*
 * Input dependency for a non-empty sub-workflow, where the original input connects to an input
 * element target inside it. The dependency starts a control only when that target is a
 * begin-control kind of target. Only then does it supply injected begin control infos; for any
 * other target, asking for them throws.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

import java.util.Collection;

/**
 * One element within this will be dependent on the specified result from an element
 */
class OriginalInputDependencyNonEmptyWorkflow extends OriginalInputDependency {

    private final InputElementConnectionTarget connectionTarget;

    public OriginalInputDependencyNonEmptyWorkflow(OriginalWorkflowInputElement source, Integer priority, InputElementConnectionTarget connectionTarget) {
        super(source, priority);
        this.connectionTarget = connectionTarget;
    }

    @Override
    public boolean isStartOfControl() {
        // This check uses the same type test as getInjectedBeginControlInfos. If it returns true,
        // the call below will not throw.
        return connectionTarget instanceof InputElementBeginControlConnectionTarget;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() throws ControlWorkflowUnexpectedExecutionException {
        if (connectionTarget instanceof InputElementBeginControlConnectionTarget) {
            return ((InputElementBeginControlConnectionTarget) connectionTarget).getInjectedBeginControlInfos();
        } else {
            // For a plain input element target there are no begin control infos. The checked
            // exception names the target's class so the mismatch can be traced.
            throw new ControlWorkflowUnexpectedExecutionException("Not supported for connection target " + connectionTarget.getClass().getSimpleName());
        }
    }

    public InputElementConnectionTarget getConnectionTarget() {
        return connectionTarget;
    }

    @Override
    public String toString() {
        // This gives the source from the superclass, then an arrow, then the target. Both parts
        // must be non-null.
        return super.toString() + " -> " + connectionTarget.toString();
    }

}
