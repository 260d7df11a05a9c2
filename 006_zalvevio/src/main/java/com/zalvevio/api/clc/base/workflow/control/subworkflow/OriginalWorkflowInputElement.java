package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * A connection source for an input element in a sub-workflow which ends up being the source of a copied connection.
 */
public class OriginalWorkflowInputElement extends OriginalWorkflowInOutElement implements ConnectionSource, ConnectionSourceWithToChannel {

    /**
     * Exposed through ConnectionSourceWithToChannel; stored as given, with no null check, and
     * never changed after construction.
     */
    private final String originalToChannelClassKey;

    public OriginalWorkflowInputElement(WorkflowElement originalElement, String originalToChannelClassKey) {
        super(originalElement);
        this.originalToChannelClassKey = originalToChannelClassKey;
    }

    @Override
    public String getOriginalToChannelClassKey() {
        return originalToChannelClassKey;
    }

}
