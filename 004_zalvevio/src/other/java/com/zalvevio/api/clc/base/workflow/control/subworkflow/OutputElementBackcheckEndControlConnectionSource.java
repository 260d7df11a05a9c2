package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * The end-point (the "A" part, the "source- or from-part") with the purpose of
 * providing control back the backcheck-elements (the reserve-elements that live outside the actual decision-structure).
 */
public class OutputElementBackcheckEndControlConnectionSource extends OutputElementEndControlConnectionSource
{
	/**
	 * Adds no state of its own; the concrete type alone marks this source as giving control back
	 * to the backcheck elements.
	 */
	public OutputElementBackcheckEndControlConnectionSource(CrossSubWorkflowOutputElement outputElement,
															String originalToChannelClassKey,
															ControlWorkflowOutputInfo info)
	{
		super(outputElement, originalToChannelClassKey, info);
	}
}
