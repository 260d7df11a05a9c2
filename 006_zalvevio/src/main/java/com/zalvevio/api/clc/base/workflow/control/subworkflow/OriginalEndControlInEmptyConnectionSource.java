package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * A connection source for control output in an empty sub-workflow.
 * <p>
 * This connection source stores the output info, the original element and the original to-channel class key.
 */
public class OriginalEndControlInEmptyConnectionSource extends ConnectionControlEndpointNotCorrespondingToInOutElement implements EndControlInEmptyConnectionSource {

    /**
     * Returned by getOriginalToChannelClassKey; stored as given, with no null check, and fixed
     * after construction.
     */
    private final String originalToChannelClassKey;
    private final ControlWorkflowOutputInfo info;

    public OriginalEndControlInEmptyConnectionSource(SubWorkflowKey owner, String identifier, WorkflowElement originalControlElement, String originalToChannelClassKey, ControlWorkflowOutputInfo info) {
        super(owner, identifier, originalControlElement);
        this.originalToChannelClassKey = originalToChannelClassKey;
        this.info = info;
    }

    @Override
    public String getOriginalToChannelClassKey() {
        return originalToChannelClassKey;
    }

    @Override
    public ControlWorkflowOutputInfo getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Reads "as source" where OriginalEndControlConnectionTarget reads "as target", so the two
        // roles can be told apart when printed.
        return "output " + info + " as source in " + super.toString();
    }
}
