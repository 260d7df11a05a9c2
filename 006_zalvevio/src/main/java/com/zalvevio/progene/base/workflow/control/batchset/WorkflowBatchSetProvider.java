/*
 * Supplies batch sets for a workflow: an iterate batch set for a given element and the external
 * batch set, each built with a context, plus a reset.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface WorkflowBatchSetProvider {

    public IterateBatchSet.IterateElementBatchSet getIterateBatchSet(WorkflowElement workflowElem, WorkflowBatchSetsContext context);

    public IterateBatchSet.ExternalBatchingBatchSet getExternalBatchSet(WorkflowBatchSetsContext context);

    public void reset();
}
