package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * A connection target for control output in a sub-workflow which ends up being the target of a copied connection.
 */
public class OriginalEndControlConnectionTarget extends ConnectionControlEndpointNotCorrespondingToInOutElement implements EndControlAsConnectionTarget {

    private final ControlWorkflowOutputInfo info;

    public OriginalEndControlConnectionTarget(SubWorkflowKey owner, String identifier, WorkflowElement originalElement, ControlWorkflowOutputInfo info) {
        super(owner, identifier, originalElement);
        this.info = info;
    }

    @Override
    public ControlWorkflowOutputInfo getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Reads "as target" where the empty-sub-workflow source reads "as source", so the two
        // roles can be told apart when printed.
        return "output " + info + " as target in " + super.toString();
    }
}
