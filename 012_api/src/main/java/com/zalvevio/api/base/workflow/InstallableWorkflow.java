/*
 * A Workflow that also exposes a Swing icon and a list of reference data entries.
 */
package com.zalvevio.api.base.workflow;

import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;

import java.util.List;

import javax.swing.Icon;

public interface InstallableWorkflow extends Workflow
{
	public Icon getIcon();

	public List<WorkflowReferenceData> getReferenceData();
}
