package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;

/**
 * Represents a direct connection from a begin-control to the corresponding input of the control node in the workflow.
 */
class BeginControlOutputEntry extends SubWorkflowOutputEntry {
	private final BeginControlAsConnectionSource source;

	public BeginControlOutputEntry(SubWorkflow workflow, Integer index, BeginControlAsConnectionSource source) {
		super(workflow, index);
		this.source = source;
	}

	public ControlWorkflowOutputInfo getOutputInfo() {
		// There is no provided output, so nothing to do here.
		return null;
	}

	/**
	 * Never an end-control. Data goes straight from the begin-control to the control node, so only
	 * input info is available.
	 */
	public boolean isEndControl() {
		return false;
	}

	public BeginControlAsConnectionSource getSource() {
		return source;
	}

	public ControlWorkflowInputInfo getInputInfo() {
		return source.getInfo();
	}

	/**
	 * Besides getClassKey, which gives the to-channel key, this source also exposes its
	 * from-channel key.
	 */
	public String getOriginalFromChannelClassKey() {
		return source.getOriginalFromChannelClassKey();
	}

	public String getClassKey() {
		return source.getOriginalToChannelClassKey();
	}

	public String toString() {
		return source.toString();
	}
}
