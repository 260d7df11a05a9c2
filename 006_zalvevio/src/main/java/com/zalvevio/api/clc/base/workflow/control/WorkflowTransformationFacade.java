/*
 * Declares three operations on control workflows: testing whether a workflow contains controls,
 * building a job that runs it with a typed context, and rewriting it through a handler, which may
 * throw WorkflowRewriteException.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;

/**
 * A facade over the transformations defined in control-workflows.
 *
 */
public interface WorkflowTransformationFacade {

    public boolean hasControls(Workflow workflow);

    public <T> WorkflowJob createControlWorkflowJob(Workflow workflow, ControlWorkflowJobContext<T> context);

    public WorkflowRewriteResult rewriteWorkflow(Workflow workflow, WorkflowRewriteHandler handler) throws WorkflowRewriteException;
}
