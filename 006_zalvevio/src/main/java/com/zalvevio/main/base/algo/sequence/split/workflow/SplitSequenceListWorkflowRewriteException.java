package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;

/**
 * Workflow rewrite exception for the Split Sequence List rewrite. It is thrown when the outcome
 * cannot be determined, when a failure has no fallback, or when no lists are produced.
 */
public class SplitSequenceListWorkflowRewriteException extends WorkflowRewriteException {

    private static final long serialVersionUID = 1L;

    public SplitSequenceListWorkflowRewriteException(String message) {
        super(message);
    }

    public SplitSequenceListWorkflowRewriteException(String message, Throwable cause) {
        super(message, cause);
    }

}
