/*
 * Receives an input on behalf of an end-control target inside a subworkflow, with owner and
 * identifier taken from that target. It carries no input info, so InputReceiver.equals treats two
 * such receivers as equal once their owner and identifier match, without calling getElement.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

class EndControlInputReceiver extends SubWorkflowInputReceiver {
	private final EndControlAsConnectionTarget target;

	public EndControlInputReceiver(EndControlAsConnectionTarget target) {
		this.target = target;
	}

	public ControlWorkflowInputInfo getInputInfo() {
		return null;
	}

	@Override
	public WorkflowElement getElement() {
		throw new WorkflowControlException("Did not expect this to be called when there is no begin-control");
	}

	protected SubWorkflowKey getOwner() {
		return target.getOwner();
	}

	protected String getIdentifier() {
		return target.getIdentifier();
	}

	public String getDescription() {
		// Original end-control targets are described by the control element's name; other targets
		// fall back to the identifier.
		if (target instanceof OriginalEndControlConnectionTarget)
			return ((OriginalEndControlConnectionTarget) target).getOriginalControlElement().getName();
		else
			return getIdentifier();
	}
}
