/*
 * Input dependency for an empty sub-workflow, where the original input connects directly to a
 * begin control and not to an input element. It always counts as a start of control. Its injected
 * begin control infos are taken straight from that begin control. Its string form adds the begin
 * control after the source.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

import java.util.Collection;

/**
 * One element within this will be dependent on the specified result from an element
 */
class OriginalInputDependencyEmptyWorkflow extends OriginalInputDependency {

    private final BeginControlInEmptySubWorkflowConnectionTarget beginControl;

    public OriginalInputDependencyEmptyWorkflow(OriginalWorkflowInputElement source, Integer priority, BeginControlInEmptySubWorkflowConnectionTarget beginControl) {
        super(source, priority);
        this.beginControl = beginControl;
    }

    @Override
    public boolean isStartOfControl() {
        // This is always true because the only target held here is a begin control. Callers that
        // check this first can then ask for injected infos.
        return true;
    }

    @Override
    public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() throws ControlWorkflowUnexpectedExecutionException {
        return beginControl.getInjectedBeginControlInfos();
    }

    public BeginControlInEmptySubWorkflowConnectionTarget getBeginControl() {
        return beginControl;
    }

    @Override
    public String toString() {
        // For example, the result looks like "<source> -> <beginControl>", with both parts given
        // by their own toString.
        return super.toString() + " -> " + beginControl;
    }

}
