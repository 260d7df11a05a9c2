/*
 * Represents a directed link between two workflow elements, pairing a connection bean with the
 * source and target element wrappers. Priority, workflow input/output flags and the two channel
 * references are all read from the bean on each call, while source and target are held directly.
 * The channel references come back wrapped in a fresh BaseWorkflowHandler each time, so callers
 * compare them with equals rather than by identity.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;

/**
 * @see WorkflowConnection
 */
public final class BaseWorkflowConnection implements WorkflowConnection {

    private final WorkflowConnectionBean workflowConnectionBean;
    private final BaseWorkflowElement target;
    private final BaseWorkflowElement source;

    public BaseWorkflowConnection(final WorkflowConnectionBean workflowConnectionBean, final BaseWorkflowElement source, final BaseWorkflowElement target) {
	this.workflowConnectionBean = workflowConnectionBean;
	this.source = source;
	this.target = target;
    }

    /**
     * The bean will be cloned.
     * The source and target will be cloned.
     */
    public WorkflowConnection createCopy() {
	// Both element copies come from BaseWorkflowElement.createCopy, whose declared type is
	// WorkflowElement, so the casts hold only while that method keeps returning a
	// BaseWorkflowElement; the new connection therefore shares no element wrapper with this one.
	return new BaseWorkflowConnection(new WorkflowConnectionBean(workflowConnectionBean), (BaseWorkflowElement)source.createCopy(), (BaseWorkflowElement)target.createCopy());
    }

    /**
     * This is the bean holding most information for this connection.
     *
     * @return bean
     */
    public WorkflowConnectionBean getWorkflowConnectionBean() {
	return workflowConnectionBean;
    }

    @Override
    public int getPriority() {
	return workflowConnectionBean.getPriority();
    }

    @Override
    public BaseWorkflowElement getSource() {
	return source;
    }

    @Override
    public BaseWorkflowElement getTarget() {
	return target;
    }

    @Override
    public WorkflowHandler getInputReference() {
	// A new wrapper is built on every call; BaseWorkflowHandler.equals compares types and class
	// key, so two calls still give equal handlers for the same bean reference.
	return new BaseWorkflowHandler(workflowConnectionBean.getInputChannelReference());
    }

    @Override
    public WorkflowHandler getOutputReference() {
	return new BaseWorkflowHandler(workflowConnectionBean.getOutputChannelReference());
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
    public String toString() {
	// Relies on BaseWorkflowElement.toString, giving for example "Trim (Command ID trim) ->
	// Output".
	return source + " -> " + target;
    }

}
