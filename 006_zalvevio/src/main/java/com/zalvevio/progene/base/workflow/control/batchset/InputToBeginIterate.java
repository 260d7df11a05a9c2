/*
 * Connection from an original workflow input element to an iterate begin controller, named after
 * that input element itself.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

class InputToBeginIterate extends ConnectionToBeginIterate<OriginalWorkflowInputElement> {

    public InputToBeginIterate(OriginalWorkflowInputElement source, OriginalBeginControlConnectionTarget target) {
        super(source, target);
    }

    @Override
    public String getSourceName() {
        return this.getSource().getName();
    }

}
