/*
 * Wraps a Workflow and forwards each getter shown here to it, giving an InstallableWorkflow view
 * over existing workflow data. The four setters here all throw UnsupportedOperationException, so
 * the view stays read-only unless a subclass overrides them, as BaseInstalledWorkflow does by
 * passing them on to its BaseWorkflow. Values are read from the wrapped workflow on every call
 * rather than cached here, so changes made to that workflow show through at once.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public abstract class AbstractInstallableWorkflow implements InstallableWorkflow{
    /**
     * Stored as given; a null workflow makes every forwarding getter throw NullPointerException.
     */
    private final Workflow workflow;

    public AbstractInstallableWorkflow(Workflow baseWorkflow){
        this.workflow = baseWorkflow;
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
    public String toString(){
        // Prints whatever the wrapped workflow prints; for a BaseWorkflow that is its name.
        return this.workflow.toString();
    }

	@Override
	public void setName(String s) {
	    // Renaming is refused at this level; subclasses decide whether to allow it.
	    throw new UnsupportedOperationException();
	}

	@Override
	public void setWorkflowApiVersion(double apiVersion) {
	    throw new UnsupportedOperationException();
	}

	public void setConnections(Collection<? extends WorkflowConnection> connections) {
	    throw new UnsupportedOperationException();
	}

	public void setWorkflowInputs(Collection<? extends WorkflowElement> inputs) {
	    throw new UnsupportedOperationException();
	}
}
