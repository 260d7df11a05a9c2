/*
 * Receiver for split inputs at an original begin-control connection target, with value equality so
 * it can serve as a map or set key. Two receivers are equal when both their original control
 * element and their to-iterate channel class key are equal. hashCode combines the same two values,
 * which keeps the equals and hashCode contract.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;

import java.util.Objects;

class PreviewBatchSetSplitInputReceiver extends AbstractPreviewBatchSetSplitInputReceiver<InputElementOriginalBeginControlConnectionTarget> {

    public PreviewBatchSetSplitInputReceiver(ConnectionSourceWithToChannel source, InputElementOriginalBeginControlConnectionTarget target) {
        super(source, target);
    }

    @Override
    public int hashCode() {
        WorkflowElement originalControlElement = this.getOriginalControlElement();
        String toIterateChannelClassKey = this.getToIterateChannelClassKey();
        return Objects.hash(originalControlElement, toIterateChannelClassKey);
    }

    @Override
    public boolean equals(Object obj) {
        // Only receivers of this class or its subclasses can match, so another receiver type with
        // the same pair is never equal. Both values on this side must be non-null, because equals
        // is called on them directly.
        if (obj instanceof PreviewBatchSetSplitInputReceiver) {
            WorkflowElement originalControlElement = this.getOriginalControlElement();
            String toIterateChannelClassKey = this.getToIterateChannelClassKey();
            PreviewBatchSetSplitInputReceiver that = (PreviewBatchSetSplitInputReceiver) obj;
            WorkflowElement thatOriginalControlElement = that.getOriginalControlElement();
            String thatToIterateChannelClassKey = that.getToIterateChannelClassKey();
            return originalControlElement.equals(thatOriginalControlElement) && toIterateChannelClassKey.equals(thatToIterateChannelClassKey);
        } else {
            return false;
        }
    }

}
