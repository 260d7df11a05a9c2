/*
 * Models an original input that feeds a begin-control in an empty subworkflow, pairing the input
 * element and index with that target. Every such entry counts as a begin-control, and its injected
 * begin-control infos are read straight from the target, without the type check used for other
 * connection targets.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

import java.util.Collection;

class EmptySubWorkflowInputEntry extends OriginalInputEntry {
	private final BeginControlInEmptySubWorkflowConnectionTarget target;

	public EmptySubWorkflowInputEntry(OriginalWorkflowInputElement element, Integer index, BeginControlInEmptySubWorkflowConnectionTarget target) {
		super(element, index);
		this.target = target;
	}

	public boolean isBeginControl() {
		return true;
	}

	public Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowControlException {
		return target.getInjectedBeginControlInfos();
	}

	public BeginControlInEmptySubWorkflowConnectionTarget getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return super.toString() + " -> " + target;
	}
}
