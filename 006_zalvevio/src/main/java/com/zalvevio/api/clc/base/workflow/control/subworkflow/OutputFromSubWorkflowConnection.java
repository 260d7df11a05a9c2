package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;

/**
 * Connection between the output of a sub-workflow and the input of a workflow output element.
 */
public class OutputFromSubWorkflowConnection extends SubWorkflowConnection<ConnectionSourceWithOwner, OriginalWorkflowOutputElement> {

    public OutputFromSubWorkflowConnection(ConnectionSourceWithOwner source, OriginalWorkflowOutputElement target) {
        super(source, target);
        // Runs on every construction, after the parent has stored the source and target.
        ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
    }

}
