package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * A connection source for control output from an output element, used when backchecking connections.
 */
public class OutputElementBackcheckEndControlConnectionSource extends OutputElementEndControlConnectionSource {

    /**
     * Adds no state or behaviour; the subclass type alone marks sources created for backchecking.
     */
    public OutputElementBackcheckEndControlConnectionSource(CrossSubWorkflowOutputElement outputElement, String originalToChannelClassKey, ControlWorkflowOutputInfo info) {
        super(outputElement, originalToChannelClassKey, info);
    }

}
