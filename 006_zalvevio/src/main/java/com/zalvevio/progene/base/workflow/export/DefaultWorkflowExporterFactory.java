/*
 * Creates an exporter delegate for a workflow. An editable workflow passes its own major and minor
 * version into the export, and any other workflow is exported as version 0.0. The exporter is
 * built once, up front. The returned delegate only forwards the listener, so every call on it runs
 * export on that same exporter.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.export.WorkflowExporterDelegate;
import com.zalvevio.api.clc.base.workflow.export.WorkflowExporterFactory;
import com.zalvevio.api.clc.base.workflow.export.WorkflowInstallationData;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

import java.io.File;

public class DefaultWorkflowExporterFactory implements WorkflowExporterFactory {

	@Override
	public WorkflowExporterDelegate createExporter(
		Workflow workflow,
		WorkflowInstallationData installationData,
		File exportFile,
		ApplicationContext context,
		boolean createWorkflowDescription) {
		boolean isEditable = workflow instanceof EditableWorkflow;
		DoubleInt workflowVersion;
		if(isEditable) {
			EditableWorkflow ewf = (EditableWorkflow) workflow;
			workflowVersion =
				DoubleInt.with(ewf.getMajorVersion(), ewf.getMinorVersion());
		} else {
			workflowVersion = DoubleInt.with(0, 0);
		}
		WorkflowExporter exporter =
			new WorkflowExporter(
				context,
				workflow,
				exportFile,
				installationData,
				workflowVersion,
				createWorkflowDescription);
		return listener -> exporter.export(listener);
	}
}
