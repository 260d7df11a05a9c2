/*
 * Carries the outcome of a workflow rewrite: the rewritten workflow, the
 * connection-to-begin-control-info pairs, an execution number provider and optional add-ons.
 * Fields are set once in the constructor and handed back as the same references. Later changes to
 * the collections passed in therefore show through the getters.
 */
package com.zalvevio.progene.base.workflow.control.rewrite;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResultAddOn;
import com.zalvevio.progene.base.workflow.control.split.ExecutionNumberProvider;

import java.util.Collection;

public class WorkflowRewriteResultImpl implements WorkflowRewriteResult
{
	private final Workflow rewrittenWorkflow;
	private final Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> connectionAndControlInfos;
	private final ExecutionNumberProvider executionNumberProvider;
	private final Collection<WorkflowRewriteResultAddOn> resultAddOns;
	
	public WorkflowRewriteResultImpl(
			Workflow rewrittenWorkflow,
			Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> connectionAndControlInfo,
			ExecutionNumberProvider executionNumberProvider,
			Collection<WorkflowRewriteResultAddOn> resultAddOns) {
		this.rewrittenWorkflow = rewrittenWorkflow;
		this.connectionAndControlInfos = connectionAndControlInfo;
		this.executionNumberProvider = executionNumberProvider;
		this.resultAddOns = resultAddOns;
	}

	@Override
	public Workflow getRewrittenWorkflow()
	{
		return rewrittenWorkflow;
	}
	
	public Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> getConnectionAndControlInfos() {
		return connectionAndControlInfos;
	}
	
	public ExecutionNumberProvider getExecutionNumberProvider() {
		return executionNumberProvider;
	}
	
	/**
	 * Returns the first add-on that is an instance of clazz, subclasses included, cast to T. Order
	 * follows the iteration order of resultAddOns, and null comes back when none matches, so
	 * callers must check for it.
	 */
	public <T extends WorkflowRewriteResultAddOn> T getResultAddOn(Class<T> clazz)
	{
		for (WorkflowRewriteResultAddOn each : resultAddOns) {
			if (clazz.isInstance(each)) {
				return clazz.cast(each);
			}
		}
		return null;
	}
}
