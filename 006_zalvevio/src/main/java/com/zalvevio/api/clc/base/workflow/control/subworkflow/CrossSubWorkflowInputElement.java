/*
 * A cross-subworkflow input element whose names use the suffix "input", for example
 * "cross-workflow-control-input-2".
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowInputElement extends CrossSubWorkflowInOutElement {
	
	public CrossSubWorkflowInputElement(SubWorkflowKey owner,
			int namingSequenceNumber) {
		super(owner, namingSequenceNumber);
	}

	@Override
	protected String getNameSuffix() {
		return "input";
	}
	
}
