package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.workflow.Workflow;

/**
 * Result of a workflow rewrite, giving access to the updated {@link Workflow}.
 */
public interface WorkflowRewriteResult {

    /**
     * May be the unchanged input workflow, and the shared null instance throws instead.
     */
    Workflow getRewrittenWorkflow();

}
