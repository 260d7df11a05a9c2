/*
 * Wraps an output element source of a non-empty sub-workflow. The source may or may not be an
 * end-control output, and that one type test drives both getControlInfo and isEndOfControl, so
 * they always agree. The output element, its sub-folder and the channel class key are read through
 * the stored source. The text form builds on the element name and adds the control info when there
 * is any.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Upstream dependency on an output element of a non-empty sub-workflow.
 */
class UpstreamDependencyNonEmptyWorkflow extends UpstreamDependency {

    private final OutputElementConnectionSource connectionSource;

    public UpstreamDependencyNonEmptyWorkflow(SubWorkflow subWorkflow, Integer priority,
                                              OutputElementConnectionSource connectionSource) {
        super(subWorkflow, priority);
        this.connectionSource = connectionSource;
    }

    @Override
    public ControlWorkflowOutputInfo getControlInfo() {
        // Only end-control output sources carry control info. Any other output element yields
        // null, which toString uses to decide whether to add the parenthesised part.
        if (connectionSource instanceof OutputElementEndControlConnectionSource) {
            return ((OutputElementEndControlConnectionSource) connectionSource).getInfo();
        } else {
            return null;
        }
    }

    @Override
    public boolean isEndOfControl() {
        // Uses the same type test as getControlInfo, so this is true exactly for the sources whose
        // info getControlInfo returns.
        return connectionSource instanceof OutputElementEndControlConnectionSource;
    }

    @Override
    public String getOriginalToInputChannelClassKey() {
        return connectionSource.getOriginalToChannelClassKey();
    }

    public CrossSubWorkflowOutputElement getOutputElement() {
        return connectionSource.getOutputElement();
    }

    public String getOutputSubFolder() {
        // Goes through getOutputElement, so the sub-folder always comes from the element of the
        // stored connection source.
        return getOutputElement().getOutputSubFolder();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getOutputElement().getName());
        ControlWorkflowOutputInfo controlInfo = getControlInfo();
        if (controlInfo != null) {
            sb.append(" (").append(controlInfo).append(")");
        }
        return sb.toString();
    }
}
