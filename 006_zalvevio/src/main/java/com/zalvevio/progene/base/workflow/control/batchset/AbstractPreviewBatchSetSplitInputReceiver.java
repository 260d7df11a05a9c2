/*
 * Adapts a connection from a source to a begin-control target into an
 * IterateUnitsSplitInputReceiver. The source and target are fixed at construction. The target
 * supplies the original control element. The source supplies the to-channel class key, from which
 * getToChannelIndex derives an input channel index through TandemChannels. Backchecking is always
 * reported as off. Subclasses must define hashCode and equals, and they can reach the target only
 * through getTarget because both fields are private.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

/**
 * Harness for the common features of split input receivers that connect a source
 * to a begin-control target.
 *
 * @param <T> Type of target
 */
abstract class AbstractPreviewBatchSetSplitInputReceiver<T extends OriginalBeginControlConnectionTarget>
        implements IterateUnitsSplitInputReceiver {

    private final ConnectionSourceWithToChannel source;

    private final T target;

    /**
     * @param source The preview source
     * @param target The preview target
     */
    public AbstractPreviewBatchSetSplitInputReceiver(ConnectionSourceWithToChannel source, T target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Returns the wrapped original element only when the source is an
     * OriginalWorkflowInputElement; any other kind of source yields null.
     */
    public WorkflowElement getSourceInputElementOrNull() {
        if (source instanceof OriginalWorkflowInputElement) {
            OriginalWorkflowInputElement inputSource = (OriginalWorkflowInputElement) source;
            return inputSource.getOriginalElement();
        } else {
            return null;
        }
    }

    @Override
    public WorkflowElement getOriginalControlElement() {
        return target.getOriginalControlElement();
    }

    @Override
    public boolean isBackchecking() {
        return false;
    }

    @Override
    public String getToIterateChannelClassKey() {
        return source.getOriginalToChannelClassKey();
    }

    @Override
    public String toStringForExceptions() {
        // The message reads "<source> to <control element name>", so the target's original control
        // element must be non-null when an exception message is built.
        return source.toString() + " to " + getOriginalControlElement().getName();
    }

    /**
     * An unknown class key makes the lookup return -1, which is mapped to channel 0 rather than
     * passed on; any other index is returned unchanged.
     */
    public int getToChannelIndex() {
        String toIterateChannelClassKey = getToIterateChannelClassKey();
        int index = TandemChannels.getInputChannelIndexByClassKey(toIterateChannelClassKey);
        if (-1 == index) {
            return 0;
        } else {
            return index;
        }
    }

    protected T getTarget() {
        return target;
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
}
