/*
 * Installed form of a BaseWorkflow, carrying its reference data and an optional icon next to the
 * forwarded workflow data. Unlike the read-only base class, it passes name, API version,
 * connections and inputs changes straight on to the wrapped BaseWorkflow. The two migration
 * methods also delegate to it, and getBuildId reads from it.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public class BaseInstalledWorkflow extends AbstractInstallableWorkflow implements InstallableWorkflow {
	/**
	 * The same instance given to the superclass, kept here with its concrete type so the writing
	 * methods can reach it.
	 */
	private final BaseWorkflow baseWorkflow;
	/**
	 * Kept exactly as given; getReferenceData returns this same list.
	 */
	private final List<WorkflowReferenceData> referenceData;
	/**
	 * Null until setWorkflowIcon is called, and getIcon returns it unchanged.
	 */
	private Icon workflowIcon;

	public BaseInstalledWorkflow(BaseWorkflow baseWorkflow, List<WorkflowReferenceData> referenceData) {
		super(baseWorkflow);
		this.baseWorkflow = baseWorkflow;
		this.referenceData = referenceData;
	}

	@Override
	public List<WorkflowReferenceData> getReferenceData() {
		return referenceData;
	}

	@Override
	public InstallableWorkflow createCopy() {
	    return null;
	}

	@Override
	public Icon getIcon() {
		return workflowIcon;
	}

	public void setWorkflowIcon(Icon workflowIcon) {
		this.workflowIcon = workflowIcon;
	}

	/**
	 * @return the BaseWorkflow that this Installed workflow encapsulates
	 */
	public BaseWorkflow getBaseWorkflow() {
		return baseWorkflow;
	}

	@Override
	public void setWorkflowApiVersion(double version) {
		// Delegates to BaseWorkflow, which writes the version into its bean.
		baseWorkflow.setWorkflowApiVersion(version);
	}

	public boolean migrateFrom11To12(Collection<BaseWorkflowElement> inputs) {
		// Result is BaseWorkflow's: false when the workflow already has inputs, otherwise true
		// after moving them.
		return baseWorkflow.migrateFrom11To12(inputs);
	}

	public boolean migrateFrom12To13(Collection<BaseWorkflowElement> outputs) {
		return baseWorkflow.migrateFrom12To13(outputs);
	}

	@Override
	public void setName(String newName) {
		baseWorkflow.setName(newName);
	}

	@Override
	public void setConnections(Collection<? extends WorkflowConnection> workflowConnections) {
		baseWorkflow.setConnections(workflowConnections);
	}

	@Override
	public void setWorkflowInputs(Collection<? extends WorkflowElement> workflowInputs) {
		baseWorkflow.setWorkflowInputs(workflowInputs);
	}

	@Override
	public String getBuildId() {
		return baseWorkflow.getBuildId();
	}
}
