/*
 * Declares the contract for turning a workflow into a rewritten workflow, optionally also split
 * into a SubWorkflowGraph. Callers pass an environment. The plain environment supplies a rewrite
 * handler, and the split variant adds an algorithm-parameter accessor and a post-processing hook,
 * both with defaults. Failures surface as SubWorkflowSplitterFacadeException, which is unchecked.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;

public interface SubWorkflowSplitterFacade {
	
	public WorkflowRewriteResult rewrite(Workflow originalWorkflow, RewriteEnvironment environment) throws SubWorkflowSplitterFacadeException;
	
	public RewriteAndSplitResult rewriteAndSplit(Workflow originalWorkflow, RewriteAndSplitEnvironment environment) throws SubWorkflowSplitterFacadeException; 
	

	/**
	 * Interface for environment information that is relevant both for rewriting
	 * 'isolated' and to rewrite and split.
	 *
	 */
	public interface RewriteEnvironment {
		
		public WorkflowRewriteHandler getRewriteHandler();
		
	}
	

	/**
	 * Interface for environment information that is relevant when rewriting
	 * and splitting.
	 *
	 */
	public interface RewriteAndSplitEnvironment extends RewriteEnvironment {

		/**
		 * By default parameters come from the static accessor; an environment overrides this to
		 * supply its own.
		 */
		default AlgoParametersAccessor getAlgoParametersAccessor() { return StaticAlgoParametersAccessor.STATIC_PARAMETERS; }
		
		/**
		 * The default hook is the identity: it returns the workflow it receives.
		 */
		default Workflow postProcess(Workflow simpleWorkflow) { return simpleWorkflow; }

	}
	
	
	public interface RewriteAndSplitResult {
		
		public Workflow getRewrittenWorkflow();
		
		public SubWorkflowGraph getSubWorkflowGraph();

	}
	
}
