package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * End-point on original (non-subworkflow-copy) endpoint (at the top-level tree).
 * <p>
 * The element directly seen here is used on the left side (the "A" part, the "source-" or from-part) of connections
 * that provides control from sub-workflows output-elements to the root-workflow-output-element keeping
 * track.
 */
public class OutputElementOriginalEndControlConnectionSource extends OutputElementEndControlConnectionSource
{
	/**
	 * The control element in the top-level, non-copied workflow that this end-point stands for. It
	 * is held alongside the inherited output element.
	 */
	private final WorkflowElement originalControlElement;
	public OutputElementOriginalEndControlConnectionSource(CrossSubWorkflowOutputElement outputElement,
														   String originalToChannelClassKey,
														   ControlWorkflowOutputInfo info,
														   WorkflowElement originalControlElement)
	{
		super(outputElement, originalToChannelClassKey, info);
		this.originalControlElement = originalControlElement;
	}

	public WorkflowElement getOriginalControlElement()
	{
		return originalControlElement;
	}
}
