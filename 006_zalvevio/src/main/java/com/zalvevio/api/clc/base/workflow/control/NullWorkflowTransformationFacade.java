/*
 * Transformation facade for when workflow controls are not available. It reports that no workflow
 * has controls and returns a no-op rewrite result wrapping the unchanged workflow. Building a
 * control job is rejected.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.rewrite.NoOpWorkflowRewriteResult;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;

public class NullWorkflowTransformationFacade implements WorkflowTransformationFacade
{
  public static final WorkflowTransformationFacade NULL_INSTANCE = new NullWorkflowTransformationFacade();

  /**
   * Private, so NULL_INSTANCE is the only instance.
   */
  private NullWorkflowTransformationFacade()
  {
  }

  @Override
  public boolean hasControls(Workflow workflow)
  {
    return false;
  }

  @Override
  public <T> WorkflowJob createControlWorkflowJob(Workflow workflow, ControlWorkflowJobContext<T> jobContext)
  {
    // Never expected to run, since hasControls always returns false; a call throws instead of
    // building a job.
    throw new UnsupportedOperationException("Did not expect this to be called");
  }

  @Override
  public WorkflowRewriteResult rewriteWorkflow(Workflow workflow, WorkflowRewriteHandler rewriteHandler)
      throws WorkflowRewriteException
  {
    // Wraps the given workflow without applying rewriteHandler, so the rewrite changes nothing.
    return new NoOpWorkflowRewriteResult(workflow);
  }
}
