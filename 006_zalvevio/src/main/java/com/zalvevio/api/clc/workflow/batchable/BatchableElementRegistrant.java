/*
 * Contract for making a workflow element batchable. supports decides whether a registrant applies,
 * getBatches lists the named batches, and populateParametersForBatch writes the selected members
 * of one batch into the client parameters. The defaults give no disabled reason, the caption
 * "Batch", the element's name as member caption, and no extra keys or metadata.
 */
package com.zalvevio.api.clc.workflow.batchable;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public interface BatchableElementRegistrant {

    boolean supports(BatchableElementInput input);

    List<? extends BatchableElementBatch> getBatches(BatchableElementInput input) throws BatchableElementException;

    void populateParametersForBatch(
            BatchableElementInput input,
            BatchableElementBatch batch,
            List<? extends BatchableElementBatchMember> selectedBatchMembers,
            AlgoParameters clientParams
    ) throws BatchableElementException;

    /**
     * Returning null means batching is not disabled for this input.
     */
    default String getBatchingDisabledReason(BatchableElementInput input) {
        return null;
    }

    default String getBatchCaption(BatchableElementInput input) {
        return "Batch";
    }

    default String getMemberCaption(BatchableElementInput input) {
        // Requires input.getElement() to be non-null.
        return input.getElement().getName();
    }

    default Collection<? extends Key<?>> getAdditionalKeysWhenBatching(BatchableElementInput input) {
        return Collections.emptySet();
    }

    default Collection<? extends MetadataColumnAndValue> getAdditionalResultMetadataEntriesForBatch(BatchableElementInput input, BatchableElementBatch batch, List<? extends BatchableElementBatchMember> selectedMembers) {
        return Collections.emptyList();
    }
}
