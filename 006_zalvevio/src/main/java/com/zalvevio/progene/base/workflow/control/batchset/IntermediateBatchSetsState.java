/*
 * Mutable store filled while batch sets are calculated. It holds batch units keyed by input
 * element, batch sets keyed by iterate element, and one batch set for external batching. Batch
 * units may be registered only once per input element, while iterate and external batch sets are
 * replaced silently on repeat calls. The setters take IterateBatchSetImpl and check at run time
 * which interface it implements. The public getters throw BatchSetUnexpectedException when nothing
 * was registered. The package-private accessors return the live map and a possibly null external
 * batch set.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage for calculated intermediate data: batch units per input element,
 * batch sets per iterate element and the batch set for external batching.
 */
class IntermediateBatchSetsState {

    private final Map<WorkflowElement, List<OriginalInputBatchUnit>> inputElementToBatchUnits = new HashMap<>();

    private final Map<WorkflowElement, IterateBatchSet.IterateElementBatchSet> iterateElementToBatchSet = new HashMap<>();

    private IterateBatchSet.ExternalBatchingBatchSet batchSetForExternalBatching;

    public List<OriginalInputBatchUnit> getBatchUnitsForInput(WorkflowElement inputElement) {
        String inputElementName = inputElement.getName();
        List<OriginalInputBatchUnit> batchUnits = inputElementToBatchUnits.get(inputElement);
        // A null list stored earlier by setBatchUnitsForInput is treated the same as no
        // registration.
        if (batchUnits == null) {
            throw new BatchSetUnexpectedException("No batch units for input " + inputElementName);
        }
        return batchUnits;
    }

    public void setBatchUnitsForInput(WorkflowElement inputElement, List<OriginalInputBatchUnit> batchUnits) {
        // containsKey is used rather than get, so even a null list registered earlier blocks a
        // second registration.
        if (inputElementToBatchUnits.containsKey(inputElement)) {
            throw new BatchSetUnexpectedException("Had already registered batch sets for input " + inputElement.getName());
        }
        inputElementToBatchUnits.put(inputElement, batchUnits);
    }

    public IterateBatchSet.IterateElementBatchSet getBatchSetForIterate(WorkflowElement iterateElement) {
        IterateBatchSet.IterateElementBatchSet batchSet = iterateElementToBatchSet.get(iterateElement);
        if (batchSet == null) {
            throw new BatchSetUnexpectedException("No batch set for iterate " + iterateElement.getName());
        }
        return batchSet;
    }

    public void setBatchSetForIterate(WorkflowElement iterateElement, IterateBatchSetImpl batchSet) {
        // The cast below relies on this check. For example, an implementation that is only an
        // ExternalBatchingBatchSet is rejected here instead of failing with ClassCastException.
        if (!(batchSet instanceof IterateBatchSet.IterateElementBatchSet)) {
            throw new BatchSetUnexpectedException("Unexpected batch set for " + iterateElement.getName() + ": " + batchSet);
        }
        iterateElementToBatchSet.put(iterateElement, (IterateBatchSet.IterateElementBatchSet) batchSet);
    }

    public void setBatchSetForExternalBatching(IterateBatchSetImpl batchSet) {
        if (!(batchSet instanceof IterateBatchSet.ExternalBatchingBatchSet)) {
            throw new BatchSetUnexpectedException("Unexpected batch set for external batching: " + batchSet);
        }
        this.batchSetForExternalBatching = (IterateBatchSet.ExternalBatchingBatchSet) batchSet;
    }

    public Collection<WorkflowElement> getIterateElements() {
        // This is the map's live key set, so it reflects iterate batch sets registered after the
        // call.
        return iterateElementToBatchSet.keySet();
    }

    Map<WorkflowElement, IterateBatchSet.IterateElementBatchSet> getIterateElementToBatchSet() {
        return iterateElementToBatchSet;
    }

    IterateBatchSet.ExternalBatchingBatchSet getBatchSetForExternalBatching() {
        return batchSetForExternalBatching;
    }

}
