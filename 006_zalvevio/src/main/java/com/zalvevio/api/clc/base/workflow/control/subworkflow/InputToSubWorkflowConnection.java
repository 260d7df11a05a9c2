package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * Connection between the output of an input workflow element and the input of sub-workflow.
 */
public class InputToSubWorkflowConnection extends SubWorkflowConnection<OriginalWorkflowInputElement, ConnectionTargetWithOwner> implements ConnectionHavingPriority {

    /**
     * Stored as given and never checked, so it may be null; getPriority returns it unchanged.
     */
    private final Integer priority;

    public InputToSubWorkflowConnection(OriginalWorkflowInputElement source, ConnectionTargetWithOwner target, Integer priority) {
        super(source, target);
        this.priority = priority;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

}
