/*
 * Fallback inliner that returns the given workflow object itself, unchanged, so callers keep
 * working when no real implementation could be loaded.
 */
package com.zalvevio.api.clc.base.workflow.control.distribute;

import com.zalvevio.api.base.workflow.Workflow;

public class NullDistributeInliner implements DistributeInliner
{

	public static final DistributeInliner NULL_INSTANCE = new NullDistributeInliner();

	@Override
	public Workflow eliminateDistributes(final Workflow workflow, final DistributeAlgoParametersAccessor distributeAlgoParametersAccessor) throws DistributeInlinerException
	{
		return workflow;
	}

}
