/*
 * Builds workflow jobs for a process: an internal element becomes a ConnectionJob over the
 * connection that targets it in the process's workflow, run by the shared executor.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.plugins.workflow.ElementJobBuilder;
import com.zalvevio.plugins.workflow.ConnectionJob;
import com.zalvevio.plugins.workflow.Job;

class WorkflowProcessJobBuilder extends ElementJobBuilder {

	final WorkflowProcess process;
	final ServerWorkflowJobExecutor jobExecutor;

	WorkflowProcessJobBuilder(WorkflowProcess process, ServerWorkflowJobExecutor jobExecutor) {
		this.process = process;
		this.jobExecutor = jobExecutor;
	}

	@Override
	protected Job create(WorkflowElement element) {

		if (element.isInternal()) {

			return new ConnectionJob(WorkflowBaseTool.findConnectionForTarget(process.workflow, element), jobExecutor);
		}
		// Non-internal elements get no job from this builder.
		return null;
	}

}
