package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * Provides access to algorithms within a workflow.
 *
 */
public interface WorkflowAlgoProvider {
    /**
     * Get an Algo for the given element.
     *
     * This can return algorithms with parameter settings that are different from those in the WorkflowElement.
     */
    Algo getAlgo(WorkflowElement element);

    /**
     * Get an Algo for the given algo class key.
     *
     * This will return algorithms with default parameter settings.
     */
    Algo getAlgoFromAlgoClassKey(String algoClassKey);
}
