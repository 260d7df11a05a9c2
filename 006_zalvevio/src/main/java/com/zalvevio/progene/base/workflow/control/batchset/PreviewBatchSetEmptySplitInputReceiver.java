/*
 * Reduces a receiver's identity to the key from getToIterateChannelClassKey. Two receivers with
 * the same key are equal and hash alike whatever their source and target, so a hash-based
 * collection keeps only one of them.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;

/**
 * Receiver that only listens to preview iterate in an empty split loop
 */
class PreviewBatchSetEmptySplitInputReceiver extends AbstractPreviewBatchSetSplitInputReceiver<BeginControlInEmptySubWorkflowConnectionTarget> {

  public PreviewBatchSetEmptySplitInputReceiver(ConnectionSourceWithToChannel source, BeginControlInEmptySubWorkflowConnectionTarget target) {
    super(source, target);
  }

  @Override
  public int hashCode() {
    return getToIterateChannelClassKey().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The instanceof check also accepts subclasses, which are then compared by key alone.
    if (obj instanceof PreviewBatchSetEmptySplitInputReceiver) {
      String toIterateChannelClassKey = getToIterateChannelClassKey();
      PreviewBatchSetEmptySplitInputReceiver that = (PreviewBatchSetEmptySplitInputReceiver) obj;
      String thatToIterateChannelClassKey = that.getToIterateChannelClassKey();
      return toIterateChannelClassKey.equals(thatToIterateChannelClassKey);
    }
    return false;
  }

}
