/*
 * Turns each workflow element into a job through the subclass's create method, then lets
 * JobGraphBuilder link the jobs.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public abstract class ElementJobBuilder extends JobGraphBuilder
{
  @Override
  protected final Collection<Job> createJobs(Workflow workflow)
  {
    // Elements for which create returns null are dropped from the resulting list.
    return IterableTools.getMappedAndNullFilteredList(workflow.getWorkflowElements(), new ElementJobMapper(this));
  }

  protected abstract Job create(WorkflowElement element);
}
