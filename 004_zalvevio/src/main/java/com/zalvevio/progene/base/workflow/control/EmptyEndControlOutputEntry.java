/*
 * Models an output entry whose source is an end-control inside an empty subworkflow. Output info,
 * class key and display text all come from that end-control, and the entry always reports itself
 * as an end-control.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Represents an end-control in an empty subworkflow that acts as the source of an output entry.
 */
class EmptyEndControlOutputEntry extends SubWorkflowOutputEntry {
	private final EndControlInEmptyConnectionSource endControl;

	public EmptyEndControlOutputEntry(SubWorkflow workflow, Integer index, EndControlInEmptyConnectionSource endControl) {
		super(workflow, index);
		this.endControl = endControl;
	}

	public ControlWorkflowOutputInfo getOutputInfo() {
		return endControl.getInfo();
	}

	/**
	 * Unlike a begin-control output entry, this source always carries end-control output info.
	 */
	public boolean isEndControl() {
		return true;
	}

	public String getClassKey() {
		return endControl.getOriginalToChannelClassKey();
	}

	public String toString() {
		return endControl.toString();
	}
}
