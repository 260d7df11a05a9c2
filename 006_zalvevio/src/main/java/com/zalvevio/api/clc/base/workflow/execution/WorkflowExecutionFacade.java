/*
 * Static entry point that turns a workflow into a single master job. It builds or takes a
 * dependency handler over the workflow's jobs, obtains a process handler from a replaceable static
 * source, installs it on the wiring, and returns a master job keyed by the workflow's unique id.
 * The wiring must be set up through these methods before the returned job runs, since the process
 * handler is attached only here.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;

public class WorkflowExecutionFacade {

	public interface WorkflowExecutionProcessHandlerSource {
		WorkflowExecutionProcessHandler get(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowInputProvider<?> inputProvider, WorkflowJobProvider workflowJobProvider);
	}
	
	/**
	 * Default source ignores the workflow, dependency handler and job provider and builds the
	 * handler from the input provider alone.
	 */
	private static WorkflowExecutionProcessHandlerSource processHandlerSource = new WorkflowExecutionProcessHandlerSource() {

		public WorkflowExecutionProcessHandler get(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowInputProvider<?> inputProvider, WorkflowJobProvider workflowJobProvider) {
			return new WorkflowExecutionProcessHandler(inputProvider);
		}
		
	};
	
	private WorkflowExecutionFacade() { }

	/**
	 * Static and shared: the replacement applies to every later createWorkflowJob call in the
	 * process.
	 */
	public static void setProcessHandlerSource(WorkflowExecutionProcessHandlerSource source) {
		WorkflowExecutionFacade.processHandlerSource = source;
	}
	
	public static <T> WorkflowJob createWorkflowJob(Workflow workflow, WorkflowJobProvider workflowJobProvider, WorkflowWiring<T> wiring, WorkflowInputProvider<T> inputProvider) {
		final String wfId = workflow.getUniqueId();
		// The job provider creates the per-element jobs, which the dependency handler then orders.
		Collection<WorkflowJob> jobs = workflowJobProvider.createJobs(workflow);
		WorkflowDependencyHandler dependencyHandler = new WorkflowDependencyHandler(jobs);
		
		WorkflowExecutionProcessHandler processHandler = processHandlerSource.get(workflow, dependencyHandler, inputProvider, workflowJobProvider);
		wiring.setExecutionProcessHandler(processHandler);
		
		return new WorkflowMasterJob(wfId, dependencyHandler);
	}
	
	/**
	 * Same as the other overload but reuses a dependency handler the caller already built, so no
	 * jobs are created here.
	 */
	public static <T> WorkflowJob createWorkflowJob(Workflow workflow, WorkflowDependencyHandler dependencyHandler, WorkflowWiring<T> wiring, WorkflowInputProvider<T> inputProvider, WorkflowJobProvider workflowJobProvider) {
		WorkflowExecutionProcessHandler processHandler = processHandlerSource.get(workflow, dependencyHandler, inputProvider, workflowJobProvider);
		wiring.setExecutionProcessHandler(processHandler);
		
		return new WorkflowMasterJob(workflow.getUniqueId(), dependencyHandler);
	}
}
