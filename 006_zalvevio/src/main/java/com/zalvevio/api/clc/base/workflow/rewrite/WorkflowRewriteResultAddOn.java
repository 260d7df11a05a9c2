package com.zalvevio.api.clc.base.workflow.rewrite;

/**
 * Additional rewrite results that will be processed if {@link WorkflowRewriteContext#addResultAddOn(WorkflowRewriteResultAddOn)}
 * was used.
 */
public interface WorkflowRewriteResultAddOn {
}
