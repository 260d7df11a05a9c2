package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;

/**
 * Connection source with an iterate on the end, to connection target with an iterate on the beginning
 */
class IterateToBeginIterate extends ConnectionToBeginIterate<BeginControlAsConnectionSource> {

  public IterateToBeginIterate(BeginControlAsConnectionSource source, OriginalBeginControlConnectionTarget target) {
    super(source, target);
  }

  @Override
  public String getSourceName() {
    // The name comes from the original control element, not from the connection source itself.
    return getSource().getOriginalControlElement().getName();
  }

}
