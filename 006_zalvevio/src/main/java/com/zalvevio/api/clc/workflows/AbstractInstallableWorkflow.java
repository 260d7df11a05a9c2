/*
 * Adapts an existing Workflow to InstallableWorkflow by forwarding each workflow accessor it
 * implements, and toString, to the wrapped instance. The setters for name, API version,
 * connections and inputs all throw UnsupportedOperationException here, so a subclass that allows
 * changes must override them. The InstallableWorkflow methods not implemented here stay abstract.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public abstract class AbstractInstallableWorkflow implements InstallableWorkflow {
	/**
	 * Every forwarded call reads this instance live, so changes made to it show through the
	 * wrapper.
	 */
	private final Workflow workflow;

	public AbstractInstallableWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	@Override
	public Collection<? extends WorkflowElement> getWorkflowInputs() {
		return workflow.getWorkflowInputs();
	}

	@Override
	public Collection<? extends WorkflowElement> getWorkflowOutputs() {
		return workflow.getWorkflowOutputs();
	}

	@Override
	public Collection<? extends WorkflowElement> getWorkflowElements() {
		return workflow.getWorkflowElements();
	}

	@Override
	public Collection<? extends WorkflowConnection> getWorkflowConnections() {
		return workflow.getWorkflowConnections();
	}

	@Override
	public int size() {
		return workflow.size();
	}

	@Override
	public double getWorkflowApiVersion() {
		return workflow.getWorkflowApiVersion();
	}

	@Override
	public double getVersion() {
		return workflow.getVersion();
	}

	@Override
	public String getClassKey() {
		return workflow.getClassKey();
	}

	@Override
	public String getName() {
		return workflow.getName();
	}

	@Override
	public String getDescription() {
		return workflow.getDescription();
	}

	@Override
	public String getUniqueId() {
		return workflow.getUniqueId();
	}

	@Override
	public String toString() {
		return workflow.toString();
	}

	@Override
	public void setName(String newName) {
		// Read-only by default; BaseInstalledWorkflow overrides this and the other setters to
		// write through to its BaseWorkflow.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setWorkflowApiVersion(double version) {
		throw new UnsupportedOperationException();
	}

	public void setConnections(Collection<? extends WorkflowConnection> workflowConnections) {
		throw new UnsupportedOperationException();
	}

	public void setWorkflowInputs(Collection<? extends WorkflowElement> workflowInputs) {
		throw new UnsupportedOperationException();
	}
}
