/*
 * Exposes the workflow control operations through one facade: detecting control elements, wrapping
 * a workflow in a master job, and rewriting a workflow with a handler. Each method hands its work
 * to another class, and the facade keeps no state of its own, so its calls need no particular
 * order.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacade;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;
import com.zalvevio.progene.base.workflow.control.execution.ControlWorkflowMasterJob;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteResultImpl;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriter;
import com.zalvevio.progene.base.workflow.control.split.BeginControlType;
import com.zalvevio.progene.base.workflow.control.split.EndControlType;

import java.util.Collection;

/**
 * Implementation in progene of the public facade object controlling transformations. 
 * @see WorkflowTransformationFacade
 */
public class WorkflowTransformationFacadeImpl implements WorkflowTransformationFacade {

	/**
	 * Delegates to the static check, which can also be called without a facade instance.
	 */
	@Override
	public boolean hasControls(Workflow workflow) {
		return checkHasControls(workflow);
	}
	
	/**
	 * Scans the elements in iteration order and stops at the first begin or end control. A
	 * workflow holding only an end control still counts as having controls, and a workflow with no
	 * elements gives false.
	 */
	public static boolean checkHasControls(Workflow workflow) {
		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		for (WorkflowElement element: elements) {
			if (BeginControlType.isBeginControl(element)) {
				return true;
			} else if (EndControlType.isEndControl(element)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public <T> WorkflowJob createControlWorkflowJob(Workflow workflow, ControlWorkflowJobContext<T> jobContext) {
		// The master job receives both the workflow and the typed job context unchanged.
		return new ControlWorkflowMasterJob<>(workflow, jobContext);
	}

	@Override
	public WorkflowRewriteResult rewriteWorkflow(Workflow workflow, WorkflowRewriteHandler rewriteHandler) throws WorkflowRewriteException {		
		// A new rewriter is built for each call, so the handler is bound only to this one rewrite.
		WorkflowRewriter rewriter = new WorkflowRewriter(rewriteHandler);
		WorkflowRewriteResultImpl rewriteResult = rewriter.rewrite(workflow);
		return rewriteResult;
	}	
}
