/*
 * Pairs a connection bean with the source and target element wrappers it was resolved to. Priority
 * and the workflow input and output flags are read from the bean on each call, and each handler
 * getter wraps the bean's channel reference in a new BaseWorkflowHandler. createCopy copies the
 * bean and both endpoints independently.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;

public final class BaseWorkflowConnection implements WorkflowConnection {

    private final WorkflowConnectionBean workflowConnectionBean;
    private final BaseWorkflowElement target;
    private final BaseWorkflowElement source;

    public BaseWorkflowConnection(WorkflowConnectionBean workflowConnectionBean, BaseWorkflowElement source, BaseWorkflowElement target) {
        this.workflowConnectionBean = workflowConnectionBean;
        this.source = source;
        this.target = target;
    }

    public WorkflowConnection createCopy() {
        // Endpoints are copied one by one, so the copy's source and target are not the objects
        // held in the owning workflow's lists; both must be non-null here.
        return new BaseWorkflowConnection(
            new WorkflowConnectionBean(this.workflowConnectionBean),
            (BaseWorkflowElement) this.source.createCopy(),
            (BaseWorkflowElement) this.target.createCopy()
        );
    }

    @Override
    public int getPriority() {
        return workflowConnectionBean.getPriority();
    }

    @Override
    public BaseWorkflowElement getSource() {
        return this.source;
    }

    @Override
    public BaseWorkflowElement getTarget() {
        return this.target;
    }

    @Override
    public WorkflowHandler getInputReference() {
        // A new handler object on every call, so two calls never return the same instance.
        return new BaseWorkflowHandler(this.workflowConnectionBean.getInputChannelReference());
    }

    @Override
    public WorkflowHandler getOutputReference() {
        return new BaseWorkflowHandler(this.workflowConnectionBean.getOutputChannelReference());
    }

    @Override
    public boolean isWorkflowInput() {
        return workflowConnectionBean.isWorkflowInput();
    }

    @Override
    public boolean isWorkflowOutput() {
        return workflowConnectionBean.isWorkflowOutput();
    }

    @Override
    public String toString(){
        // Relies on the endpoints' toString; a null endpoint prints as null.
        return this.source + " -> " + this.target;
    }
}
