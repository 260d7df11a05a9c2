/*
 * Base type for an input dependency whose value comes from an input element of the original
 * workflow. It wraps an OriginalWorkflowInputElement and takes its original element and channel
 * class key from it. The priority is passed up to InputDependency. Subclasses decide whether the
 * dependency starts a control and where injected begin control infos come from.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

import java.util.Collection;

/**
 * One element within this will be dependent on the specified result from an element
 */
abstract class OriginalInputDependency extends InputDependency {

    private final OriginalWorkflowInputElement source;

    public OriginalInputDependency(OriginalWorkflowInputElement source, Integer priority) {
        super(priority);
        this.source = source;
    }

    public WorkflowElement getOriginalElement() {
        return source.getOriginalElement();
    }

    @Override
    public String getOriginalToInputChannelClassKey() {
        return source.getOriginalToChannelClassKey();
    }

    public abstract boolean isStartOfControl();

    /**
     * Call isStartOfControl first: the non-empty-workflow subclass throws when it is not a start
     * of control.
     */
    public abstract Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() throws ControlWorkflowUnexpectedExecutionException;

    @Override
    public String toString() {
        return source.toString();
    }
}
