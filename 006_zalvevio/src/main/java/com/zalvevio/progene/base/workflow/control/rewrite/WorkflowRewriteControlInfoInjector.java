/*
 * Turns a rewrite result into a ControlInfoInjector that answers, per workflow connection, which
 * begin control info the rewrite attached to it. The factory takes the connection-to-info pairs
 * out of a WorkflowRewriteResultImpl. Any other result type yields the empty injector, so callers
 * get an injector either way.
 */
package com.zalvevio.progene.base.workflow.control.rewrite;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.split.inject.EmptyControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.util.WorkflowEqualityTester;

import java.util.Collection;
import java.util.Collections;

public class WorkflowRewriteControlInfoInjector implements ControlInfoInjector
{
	/**
	 * The same collection reference the rewrite result holds, not a copy.
	 */
	private final Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> connectionAndControlInfos;
	
	private WorkflowRewriteControlInfoInjector(Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> connectionAndControlInfos)
	{
		this.connectionAndControlInfos = connectionAndControlInfos;
	}

	@Override
	public Collection<InjectedBeginControlInfo> getBeginControlInfos(WorkflowConnection connectionToControl)
	{
		// Linear scan that matches with WorkflowEqualityTester.sameConnection rather than equals.
		// Only the first matching pair is returned, so a second pair for the same connection is
		// never seen, and no match gives an empty set.
		for (Pair<WorkflowConnection, InjectedBeginControlInfo> pair : connectionAndControlInfos)
		{
			WorkflowConnection forConnection = pair.left();
			if (WorkflowEqualityTester.sameConnection(forConnection, connectionToControl))
			{
				InjectedBeginControlInfo beginControlInfo = pair.right();
				return Collections.<InjectedBeginControlInfo>singleton(beginControlInfo);
			}
		}
		return Collections.emptySet();
	}
	
	public static ControlInfoInjector getIfRewritten(WorkflowRewriteResult workflowRewriteResult)
	{
		if (workflowRewriteResult instanceof WorkflowRewriteResultImpl)
		{
			WorkflowRewriteResultImpl impl = (WorkflowRewriteResultImpl) workflowRewriteResult;
			Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> connectionAndControlInfos = impl.getConnectionAndControlInfos();
			return new WorkflowRewriteControlInfoInjector(connectionAndControlInfos);
		}
		return EmptyControlInfoInjector.NULL_INSTANCE;
	}
}
