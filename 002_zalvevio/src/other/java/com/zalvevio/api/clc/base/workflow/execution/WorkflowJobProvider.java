/*
 * Turns workflow elements into executable element jobs: input and output actions get no job, and
 * any other element gets one only when the subclass supplies an executor. Each job is built with
 * the connections that target its element and the activity from getActivity. createJobs drops the
 * nulls, so only executable steps come back.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Collection;

public abstract class WorkflowJobProvider {

  public final Collection<WorkflowJob> createJobs(final Workflow workflow) {
    return IterableTools.getMappedAndNullFilteredList(workflow.getWorkflowElements(),
        new Mapper<WorkflowElement, WorkflowJob>() {
          @Override
          public WorkflowJob getMappingOf(WorkflowElement input) {
            return create(input, workflow);
          }
        });
  }

  /**
   * Default is the shared null activity; overriding it attaches another activity to each created
   * job.
   */
  protected Activity getActivity() {
    return NullActivity.INSTANCE;
  }

  public WorkflowElementJob create(WorkflowElement currentStep, Workflow workflow) {
    if(WorkflowBaseTool.isOutputAction(currentStep) || WorkflowBaseTool.isInputAction(currentStep)){
      return null;
    }
    WorkflowJobExecutor<WorkflowElementJob> executor = createExecutor(currentStep);
    if(executor != null) {
      Collection<WorkflowConnection> connections = WorkflowTool.findConnectionForTarget(workflow, currentStep);
      WorkflowElementJob workflowJob = new WorkflowElementJob(connections, executor, currentStep);
      workflowJob.setActivity(getActivity());
      return workflowJob;
    }
    return null;
  }

  /**
   * Returning null makes create skip the step instead of failing.
   */
  protected abstract WorkflowJobExecutor<WorkflowElementJob> createExecutor(WorkflowElement currentStep);
}
