/*
 * Pairs a connection bean with the wrapped source and target elements it links; priority, channel
 * references and input/output flags are read from the bean on each call.
 */
package com.zalvevio.api.clc.workflows;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;

public final class BaseWorkflowConnection implements WorkflowConnection {

	
	
	private final WorkflowConnectionBean workflowConnectionBean;

	private final BaseWorkflowElement target;

	private final BaseWorkflowElement source;

    /**
     * Endpoints are taken as given; BaseWorkflow passes the elements whose unique ids match the
     * bean's source and target.
     */
    public BaseWorkflowConnection(WorkflowConnectionBean workflowConnectionBean, BaseWorkflowElement source, BaseWorkflowElement target) {
    	this.workflowConnectionBean = workflowConnectionBean;
    	this.source = source;
    	this.target = target;
    }

	public WorkflowConnection createCopy() {
		// Copies the bean and both endpoint elements, so the copy shares no element wrapper with
		// the original.
		return new BaseWorkflowConnection(new WorkflowConnectionBean(workflowConnectionBean), (BaseWorkflowElement) source.createCopy(), (BaseWorkflowElement) target.createCopy());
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
		// A new handler wrapper is built on each call, so repeated calls return distinct objects
		// over the bean's channel reference.
		return new BaseWorkflowHandler(workflowConnectionBean.getInputChannelReference());
	}
	
	@Override
	public WorkflowHandler getOutputReference() {
		return new BaseWorkflowHandler(workflowConnectionBean.getOutputChannelReference());
	}




    @Override
	public boolean isWorkflowInput(){
    	return workflowConnectionBean.isWorkflowInput();
    }
    
    @Override
	public boolean isWorkflowOutput(){
    	return workflowConnectionBean.isWorkflowOutput();
    }

}
