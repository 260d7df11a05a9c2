/*
 * Looks up finished batch sets per iterate element, plus an optional batch set for external
 * batching. An iterate element with an entry in the unavailable-reason map yields
 * BatchSetUnavailableException carrying that reason, even when a batch set is also stored for it.
 * An element found in neither map yields a plain BatchSetException.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Map;

class BatchSets {

    private final Map<WorkflowElement, ? extends IterateBatchSet.IterateElementBatchSet> iterateElementToBatchSet;

    private final Map<WorkflowElement, String> iterateElementToUnavailableReason;

    private final IterateBatchSet.ExternalBatchingBatchSet externalBatchSet;

    public BatchSets(Map<WorkflowElement, ? extends IterateBatchSet.IterateElementBatchSet> iterateElementToBatchSet, Map<WorkflowElement, String> iterateElementToUnavailableReason, IterateBatchSet.ExternalBatchingBatchSet externalBatchSet) {
        this.iterateElementToBatchSet = iterateElementToBatchSet;
        this.iterateElementToUnavailableReason = iterateElementToUnavailableReason;
        this.externalBatchSet = externalBatchSet;
    }

    public IterateBatchSet.IterateElementBatchSet getIterateBatchSet(WorkflowElement iterateElement) {
        if (iterateElementToUnavailableReason.containsKey(iterateElement)) {
            String reason = iterateElementToUnavailableReason.get(iterateElement);
            // The one-argument constructor makes this exception non-blocking.
            throw new BatchSetUnavailableException(reason);
        } else {
            IterateBatchSet.IterateElementBatchSet batchSet = iterateElementToBatchSet.get(iterateElement);
            if (batchSet == null) {
                throw new BatchSetException("No batch sets for " + iterateElement.getName());
            }
            return batchSet;
        }
    }

    public IterateBatchSet.ExternalBatchingBatchSet getExternalBatchSet() {
        // A null external batch set is accepted at construction and fails only when it is
        // requested here.
        if (externalBatchSet == null) {
            throw new BatchSetException("No external batch set - most likely external batching was not enabled");
        }
        return externalBatchSet;
    }

    Map<WorkflowElement, ? extends IterateBatchSet.IterateElementBatchSet> getIterateElementToBatchSet() {
        return iterateElementToBatchSet;
    }

}
