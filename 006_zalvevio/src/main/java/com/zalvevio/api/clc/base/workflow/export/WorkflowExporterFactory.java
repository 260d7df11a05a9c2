/*
 * Creates exporter delegates for a workflow, its installation data and a target file, optionally
 * with a workflow description. NULL returns a delegate that ignores its single argument and does
 * nothing.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;

import java.io.File;

public interface WorkflowExporterFactory {

	public static WorkflowExporterFactory NULL = new WorkflowExporterFactory() {

		@Override
		public WorkflowExporterDelegate createExporter(Workflow w, WorkflowInstallationData installationData, File f, ApplicationContext context,
				boolean createWorkflowDescription) {
			return l -> {
			};
		}
	};

	public WorkflowExporterDelegate createExporter(Workflow w, WorkflowInstallationData installationData, File f, ApplicationContext context, boolean createWorkflowDescription);
}
