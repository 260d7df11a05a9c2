/*
 * Models an input of the control node fed by an output element of a subworkflow, with class key
 * and output element taken from the connection source. Only end-control sources carry output info;
 * for any other source getOutputInfo returns null and isEndControl is false, and toString then
 * shows only the output element's name.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Represents an entry whose source is an output element of a subworkflow.
 */
class OutputElementEntry extends SubWorkflowOutputEntry {
	private final OutputElementConnectionSource source;

	public OutputElementEntry(SubWorkflow workflow, Integer index, OutputElementConnectionSource source) {
		super(workflow, index);
		this.source = source;
	}

	public ControlWorkflowOutputInfo getOutputInfo() {
		if (source instanceof OutputElementEndControlConnectionSource)
			return ((OutputElementEndControlConnectionSource) source).getInfo();
		else
			return null;
	}

	public boolean isEndControl() {
		return source instanceof OutputElementEndControlConnectionSource;
	}

	public String getClassKey() {
		return source.getOriginalToChannelClassKey();
	}

	public CrossSubWorkflowOutputElement getOutputElement() {
		return source.getOutputElement();
	}

	/**
	 * Reads the subfolder from the source's output element on each call.
	 */
	public String getOutputSubFolder2() {
		return getOutputElement().getOutputSubFolder();
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getOutputElement().getName());
		ControlWorkflowOutputInfo info = getOutputInfo();
		// Appends the output info in parentheses only for end-control sources, giving text such as
		// "name (info)".
		if (info != null)
			builder.append(" (").append(info).append(")");
		return builder.toString();
	}
}
