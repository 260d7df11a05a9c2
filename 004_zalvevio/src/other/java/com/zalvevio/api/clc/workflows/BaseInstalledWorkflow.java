/*
 * An installed workflow backed by one BaseWorkflow, passed to the superclass for the forwarding
 * getters and also kept here so the setters and migrations reach that same object. Because reads
 * and writes share it, a rename through setName appears in getName at once. Reference data and an
 * optional icon are held only by this class.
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
     * Same instance the superclass wraps, kept with its concrete type for the setters and
     * migrations.
     */
    private final BaseWorkflow baseWorkflow;
    private final List<WorkflowReferenceData> referenceData;
    /**
     * Stays null until setWorkflowIcon is called.
     */
    private Icon workflowIcon;

    public BaseInstalledWorkflow(BaseWorkflow baseWorkflow, List<WorkflowReferenceData> referenceData) {
        super(baseWorkflow);
        this.baseWorkflow = baseWorkflow;
        this.referenceData = referenceData;
    }

    @Override
    public List<WorkflowReferenceData> getReferenceData() {
        // Returns the constructor's list itself, so changes made through it by either side are
        // shared.
        return this.referenceData;
    }

    @Override
    public InstallableWorkflow createCopy() {
        return null;
    }

    public Icon getIcon() {
        return workflowIcon;
    }

    public void setWorkflowIcon(Icon icon) {
        this.workflowIcon = icon;
    }

    public void setWorkflowApiVersion(double apiVersion){
    	baseWorkflow.setWorkflowApiVersion(apiVersion);
    }

    public boolean migrateFrom11To12(Collection<BaseWorkflowElement> filesAtEnd){
    	// Returns false without changing anything when the workflow already has inputs.
    	return baseWorkflow.migrateFrom11To12(filesAtEnd);
    }

    public boolean migrateFrom12To13(Collection<BaseWorkflowElement> filesAtEnd){
    	// Returns false without changing anything when the workflow already has outputs.
    	return baseWorkflow.migrateFrom12To13(filesAtEnd);
    }

    @Override
    public void setName(String text) {
        baseWorkflow.setName(text);
    }

    public void setConnections(Collection<? extends WorkflowConnection> connections){
    	baseWorkflow.setConnections(connections);
    }

    public void setWorkflowInputs(Collection<? extends WorkflowElement> inputs) {
    	baseWorkflow.setWorkflowInputs(inputs);
    }

}
