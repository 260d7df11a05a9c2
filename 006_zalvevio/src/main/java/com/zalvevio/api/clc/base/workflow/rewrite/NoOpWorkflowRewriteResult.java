/*
 * Result for a rewrite that changed nothing: it returns the exact workflow reference given to the
 * constructor, with no copy made.
 */
package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.workflow.Workflow;

/**
 * Special case indicating no rewrite was actually needed.
 */
public class NoOpWorkflowRewriteResult implements WorkflowRewriteResult {

    private final Workflow workflow;

    public NoOpWorkflowRewriteResult( final Workflow workflow ) {
        this.workflow = workflow;
    }

    @Override
    public Workflow getRewrittenWorkflow() {
        return workflow;
    }

}
