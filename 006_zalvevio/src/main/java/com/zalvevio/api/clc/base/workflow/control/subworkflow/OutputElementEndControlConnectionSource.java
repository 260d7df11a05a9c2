/*
 * Adds a stored ControlWorkflowOutputInfo to a connection source built from an output element. The
 * info is returned by getInfo and appended to the parent's text form. The output element and
 * to-channel key go straight to the parent constructor.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * Base class for connection sources of control output from an output element.
 */
public abstract class OutputElementEndControlConnectionSource extends OutputElementConnectionSource implements EndControlConnectionEndpoint {

    private final ControlWorkflowOutputInfo info;

    public OutputElementEndControlConnectionSource(CrossSubWorkflowOutputElement outputElement, String originalToChannelClassKey, ControlWorkflowOutputInfo info) {
        super(outputElement, originalToChannelClassKey);
        this.info = info;
    }

    @Override
    public ControlWorkflowOutputInfo getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // The info follows the parent's text in parentheses, giving "<parent text> (<info>)".
        return super.toString() + " (" + info + ")";
    }

}
