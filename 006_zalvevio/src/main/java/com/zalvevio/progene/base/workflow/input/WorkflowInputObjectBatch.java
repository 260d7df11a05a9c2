/*
 * Declares a named batch of workflow input objects, together with a static helper that joins
 * several batches into one list.
 */
package com.zalvevio.progene.base.workflow.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a batch of objects
 */
public interface WorkflowInputObjectBatch {
    public String getName();
    public List<? extends WorkflowInputObject> getObjects();
    public boolean isDeterminedBySingletonInputObject();

    /**
     * Get list of objects from created batches.
     */
    public static List<WorkflowInputObject> getObjects(Collection<? extends WorkflowInputObjectBatch> inputObjectBatches) {
        List<WorkflowInputObject> result = new ArrayList<>();
        for (WorkflowInputObjectBatch inputObjectBatch : inputObjectBatches) {
            result.addAll(inputObjectBatch.getObjects());
        }
        return result;
    }
}
