/*
 * Control input info for an iterate operation, which adds a channel mode and a failure mode to the
 * base type. Two such infos are equivalent when both modes match.
 */
package com.zalvevio.api.clc.base.workflow.control;

public class IterateControlWorkflowInputInfo extends ControlWorkflowInputInfo {

    private final IterateChannelMode iterateChannelMode;
    private final IterateFailureMode failureMode;

    public IterateControlWorkflowInputInfo(IterateChannelMode iterateChannelMode, IterateFailureMode failureMode) {
        // Fixes the operation type to ITERATE for every instance.
        super(InputOperationType.ITERATE);
        this.iterateChannelMode = iterateChannelMode;
        this.failureMode = failureMode;
    }

    public IterateChannelMode getIterateChannelMode() {
        return iterateChannelMode;
    }

    public IterateFailureMode getFailureMode() {
        return failureMode;
    }

    @Override
    protected boolean isEquivalentToWhenSameType(ControlWorkflowInputInfo controlWorkflowInputInfo) {
        // The cast requires the argument to be an IterateControlWorkflowInputInfo.
        IterateControlWorkflowInputInfo iterateControlWorkflowInputInfo = (IterateControlWorkflowInputInfo) controlWorkflowInputInfo;
        // Enum constants are singletons, so identity comparison is enough; null modes match only
        // each other.
        return iterateChannelMode == iterateControlWorkflowInputInfo.iterateChannelMode
                && failureMode == iterateControlWorkflowInputInfo.failureMode;
    }

    @Override
    public String toString() {
        // Only the failure mode is appended; the channel mode does not appear in the text.
        return super.toString() + " (on failure: " + failureMode + ")";
    }
}
