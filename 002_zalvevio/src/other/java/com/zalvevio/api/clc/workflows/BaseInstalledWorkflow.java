/*
 * Wraps a BaseWorkflow as an installable workflow, forwarding workflow queries and edits to it and
 * adding reference data and an icon kept on the wrapper. Element, connection, name and version
 * state lives in the wrapped workflow, so changes made through either object are visible through
 * both.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

public class BaseInstalledWorkflow implements InstallableWorkflow {
	private final BaseWorkflow baseWorkflow;
	/**
	 * Stored as given; getReferenceData returns this same list.
	 */
	private final List<WorkflowReferenceData> referenceData;
	/**
	 * Not set by the constructor, so getIcon returns null until setWorkflowIcon is called.
	 */
	private Icon workflowIcon;

	public BaseInstalledWorkflow(BaseWorkflow baseWorkflow, List<WorkflowReferenceData> references) {
		this.baseWorkflow = baseWorkflow;
		this.referenceData = references;
	}

	@Override
	public List<WorkflowReferenceData> getReferenceData() {
		return referenceData;
	}

	@Deprecated
	public File getEditorFile() {
		return null;
	}

	@Override
	public Collection<? extends WorkflowElement> getWorkflowInputs() {
		return baseWorkflow.getWorkflowInputs();
	}

	@Override
	public Collection<? extends WorkflowElement> getWorkflowOutputs() {
		return baseWorkflow.getWorkflowOutputs();
	}

	@Override
	public Collection<? extends WorkflowElement> getWorkflowElements() {
		return baseWorkflow.getWorkflowElements();
	}

	@Override
	public Collection<? extends WorkflowConnection> getWorkflowConnections() {
		return baseWorkflow.getWorkflowConnections();
	}

	/**
	 * Counts the wrapped workflow's element list, not its inputs or outputs.
	 */
	public int size() {
		return baseWorkflow.size();
	}

	public void setName(String name) {
		baseWorkflow.setName(name);
	}

	@Override
	public double getWorkflowApiVersion() {
		return baseWorkflow.getWorkflowApiVersion();
	}

	public void setWorkflowApiVersion(double version) {
		baseWorkflow.setWorkflowApiVersion(version);
	}

	@Override
	public InstallableWorkflow createCopy() {
		return null;
	}

	@Override
	public double getVersion() {
		return baseWorkflow.getVersion();
	}

	@Override
	public String getClassKey() {
		return baseWorkflow.getClassKey();
	}

	@Override
	public String getName() {
		return baseWorkflow.getName();
	}

	@Override
	public String getDescription() {
		return baseWorkflow.getDescription();
	}

	@Override
	public String getUniqueId() {
		return baseWorkflow.getUniqueId();
	}

	
	public Icon getIcon() {
		return workflowIcon;
	}

    public void setWorkflowIcon(Icon icon) {
    	workflowIcon = icon;
    }

	@Override
	public String toString() {
		return baseWorkflow.toString();
	}


	public Collection<? extends WorkflowElement> getInternalElements() {
		return baseWorkflow.getInternalElements();
	}

	/**
	 * migrateFrom11To12 moves the given elements from the element list into inputs,
	 * migrateFrom12To13 into outputs; each returns false and changes nothing if the target list is
	 * already non-empty.
	 */
	public boolean migrateFrom11To12(Collection<BaseWorkflowElement> elms) {
		return baseWorkflow.migrateFrom11To12(elms);
	}

	public boolean migrateFrom12To13(Collection<BaseWorkflowElement> elms) {
		return baseWorkflow.migrateFrom12To13(elms);
	}

	/**
	 * Replaces the wrapped workflow's cached connections and writes them to its bean through the
	 * serializer.
	 */
	public void setConnections(Collection<? extends WorkflowConnection> conns) {
		baseWorkflow.setConnections(conns);
	}

	/**
	 * Replaces the cached inputs and re-exports them into the wrapped workflow's bean.
	 */
	public void setWorkflowInputs(Collection<? extends WorkflowElement> elements) {
		baseWorkflow.setWorkflowInputs(elements);
	}

}
