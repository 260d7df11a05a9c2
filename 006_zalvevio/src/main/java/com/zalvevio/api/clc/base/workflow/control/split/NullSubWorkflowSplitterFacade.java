/*
 * Supplies a fallback SubWorkflowSplitterFacade that hands back the workflow it is given,
 * unchanged. The rewrite method wraps the input workflow in a result that reports it as the
 * rewritten workflow. The rewriteAndSplit method does the same and also builds a SubWorkflowGraph
 * with one top level. That level holds the whole workflow as a single subworkflow under a fixed
 * key, with no child levels, empty nodes, singleton subworkflows or connections. Neither method
 * reads its environment argument.
 */
package com.zalvevio.api.clc.base.workflow.control.split;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowLevel;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * A service that we can't find the implementation for. It does nothing.
 *
 */
public class NullSubWorkflowSplitterFacade implements SubWorkflowSplitterFacade {
	
	/**
	 * One shared instance is enough because the class keeps no fields of its own.
	 */
	public static final SubWorkflowSplitterFacade NULL_INSTANCE =
	new NullSubWorkflowSplitterFacade();
	
	
	/**
	 * {@inheritDoc}.
	 * Does nothing.
	 */
	@Override
	public WorkflowRewriteResult rewrite(Workflow originalWorkflow, RewriteEnvironment environment) throws SubWorkflowSplitterFacadeException {
		return new NoOpRewriteResult(originalWorkflow);
	}
	
	
	/**
	 * {@inheritDoc}.
	 * Does nothing.
	 */
	@Override
	public RewriteAndSplitResult rewriteAndSplit(Workflow originalWorkflow, RewriteAndSplitEnvironment environment) {
		// The key text is a constant, so every call gives its single subworkflow a key built from
		// the same string.
		final SubWorkflowKey key = new SubWorkflowKey("workflow-from-null-facade");
		SubWorkflow subWorkflow = new SubWorkflow(key, originalWorkflow); /* Don't bother copying, we shouldn't modify it anyway */
		Set<SubWorkflow> subWorkflows = Collections.singleton(subWorkflow);
		// The graph is flat: the top level lists just the one subworkflow and has no nested levels
		// beneath it.
		Collection<SubWorkflowLevel> children = Collections.emptySet();
		SubWorkflowLevel topLevel = new SubWorkflowLevel(subWorkflows, children);
		Collection<SubWorkflow> emptyNodes = Collections.emptySet();
		Collection<SubWorkflow> singletonSubWorkflows = Collections.emptySet();
		// With only one subworkflow there is nothing to connect, so the edge set is empty.
		Collection<SubWorkflowConnection<?, ?>> edges =  Collections.emptySet();
		SubWorkflowGraph subWorkflowGraph = new SubWorkflowGraph(topLevel, emptyNodes, singletonSubWorkflows, edges);
		// The result reports the original workflow as its rewritten workflow, which is the same
		// object the graph's only subworkflow wraps.
		return new NoOpRewriteAndSplitResult(originalWorkflow, subWorkflowGraph);
	}
	
	
	/**
	 * Holds only the workflow passed in; getRewrittenWorkflow returns that reference as is.
	 */
	private static class NoOpRewriteResult implements WorkflowRewriteResult {
		
		private final Workflow workflow;
		
		
		public NoOpRewriteResult(Workflow workflow) {
			this.workflow = workflow;
		}
		
		
		@Override
		public Workflow getRewrittenWorkflow() {
			return workflow;
		}
	}
	
	
	/**
	 * Pairs the untouched workflow with the prebuilt graph; both getters return the references
	 * given at construction.
	 */
	private static class NoOpRewriteAndSplitResult implements RewriteAndSplitResult {
		
		private final Workflow originalWorkflow;
		private final SubWorkflowGraph subWorkflowGraph;
		
		
		public NoOpRewriteAndSplitResult(Workflow originalWorkflow, SubWorkflowGraph subWorkflowGraph) {
			this.originalWorkflow = originalWorkflow;
			this.subWorkflowGraph = subWorkflowGraph;
		}
		
		
		@Override
		public Workflow getRewrittenWorkflow() {
			return originalWorkflow;
		}
		
		
		@Override
		public SubWorkflowGraph getSubWorkflowGraph() {
			return subWorkflowGraph;
		}
	}

}
