/*
 * Split input for a workflow input element whose data arrive through external batching. It keeps
 * the input-element split input's origin key, description and name, and adds the iterate batch
 * unit of the external batch set it belongs to.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

class PreviewBatchSetExternalBatchInputElementSplitInput extends PreviewBatchSetInputElementSplitInput implements PreviewBatchSetSplitInput.HavingUpstreamBatchUnit {

    private final IterateBatchSet.IterateBatchUnit externalIterateBatchUnit;

    public PreviewBatchSetExternalBatchInputElementSplitInput(WorkflowInputObject inputObject, InputSource inputSource,
            OriginalWorkflowInputElement source, IterateBatchSet.IterateBatchUnit externalIterateBatchUnit) {
        super(inputObject, inputSource, source);
        this.externalIterateBatchUnit = externalIterateBatchUnit;
    }

    /**
     * Exposes the external batch unit through the same interface that upstream iterate split
     * inputs implement, so callers can read the batch unit of either kind the same way.
     */
    @Override
    public IterateBatchSet.IterateBatchUnit getUpstreamBatchUnit() {
        return externalIterateBatchUnit;
    }

}
