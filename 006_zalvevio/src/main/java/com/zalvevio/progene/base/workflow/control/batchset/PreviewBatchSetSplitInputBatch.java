/*
 * Groups the split inputs of one batch. The list is stored as passed, without a copy, and the
 * batch prints as that list.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import java.util.List;

class PreviewBatchSetSplitInputBatch {

    private final List<PreviewBatchSetSplitInput> splitInputs;

    public PreviewBatchSetSplitInputBatch(List<PreviewBatchSetSplitInput> splitInputs) {
        this.splitInputs = splitInputs;
    }

    public List<PreviewBatchSetSplitInput> getSplitInputs() {
        return splitInputs;
    }

    @Override
    public String toString() {
        return splitInputs.toString();
    }

}
