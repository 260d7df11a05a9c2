/*
 * Shared placeholder result whose getRewrittenWorkflow always throws
 * UnsupportedOperationException, so any attempt to read a workflow from it fails.
 */
package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.workflow.Workflow;

/**
 * {@link WorkflowRewriteResult} that bails out upon use.
 */
public class NullWorkflowRewriteResult implements WorkflowRewriteResult {

    public static final WorkflowRewriteResult NULL_INSTANCE = new NullWorkflowRewriteResult();

    @Override
    public Workflow getRewrittenWorkflow() {
        throw new UnsupportedOperationException();
    }
}
