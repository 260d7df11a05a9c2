/*
 * A begin-control target tied to a cross-subworkflow input element. It holds the control input
 * info and the injected begin-control infos that subclasses pass up. Both getters return the
 * references stored at construction.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

public abstract class InputElementBeginControlConnectionTarget
		extends
		InputElementConnectionTarget
		implements BeginControlConnectionTarget {
	
	private final ControlWorkflowInputInfo info;
	private final Collection<InjectedBeginControlInfo> injectedBeginControlInfos;
	
	public InputElementBeginControlConnectionTarget(CrossSubWorkflowInputElement inputElement,
			ControlWorkflowInputInfo info,
			Collection<InjectedBeginControlInfo> injectedBeginControlInfos) {
		super(inputElement);
		this.info = info;
		this.injectedBeginControlInfos = injectedBeginControlInfos;
	}

	
	@Override
	public ControlWorkflowInputInfo getInfo() {
		return info;
	}
	
	
	@Override
	public Collection<InjectedBeginControlInfo> getInjectedBeginControlInfos() {
		return injectedBeginControlInfos;
	}
	
	
	@Override
	public String toString() {
		// Appends the info in parentheses after the superclass's description.
		return super.toString() + " (" + info + ")";
	}

	
}
