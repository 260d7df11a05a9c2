package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * The end-point (the "A" part, the "source- or from-part") of a connection used for
 * for providing control from a sub-workflow output - root-workflow-control.
 * <p>
 * this is specialization of OutputElementConnectionSource - which also carries the control-output info.
 */
public abstract class OutputElementEndControlConnectionSource extends OutputElementConnectionSource
		implements EndControlConnectionEndpoint
{
	/**
	 * Kept unchanged for getInfo; the subclasses differ only in what else they carry.
	 */
	private final ControlWorkflowOutputInfo info;

	public OutputElementEndControlConnectionSource(CrossSubWorkflowOutputElement outputElement,
												   String originalToChannelClassKey,
												   ControlWorkflowOutputInfo info)
	{
		super(outputElement, originalToChannelClassKey);
		this.info = info;
	}

	@Override
	public ControlWorkflowOutputInfo getInfo()
	{
		return info;
	}

	@Override
	public String toString()
	{
		// Appends the control-output info, for example "elem (info)". A null info prints as
		// "(null)".
		return super.toString()+" ("+info+")";
	}

}
