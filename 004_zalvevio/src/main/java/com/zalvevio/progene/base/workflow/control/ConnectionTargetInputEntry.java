/*
 * Binds an original workflow input element and its index to the connection target it feeds, and
 * uses the target's type to report whether the input reaches a begin-control. Injected
 * begin-control infos are only available from begin-control targets, and any other target makes
 * getInjectedInfos fail, so callers should check isBeginControl first.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

import java.util.Collection;

/**
 * Represents an original input that is connected to an input element target.
 */
class ConnectionTargetInputEntry extends OriginalInputEntry {
	private final InputElementConnectionTarget target;

	public ConnectionTargetInputEntry(OriginalWorkflowInputElement element, Integer index, InputElementConnectionTarget target) {
		super(element, index);
		this.target = target;
	}

	public boolean isBeginControl() {
		return target instanceof InputElementBeginControlConnectionTarget;
	}

	/**
	 * Delegates to the begin-control target; for a plain input-element target it throws a
	 * WorkflowControlException naming the target's class.
	 */
	public Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowControlException {
		if (target instanceof InputElementBeginControlConnectionTarget)
			return ((InputElementBeginControlConnectionTarget) target).getInjectedBeginControlInfos();
		else
			throw new WorkflowControlException("Not supported for connection target " + target.getClass().getSimpleName());
	}

	public InputElementConnectionTarget getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return super.toString() + " -> " + target.toString();
	}
}
