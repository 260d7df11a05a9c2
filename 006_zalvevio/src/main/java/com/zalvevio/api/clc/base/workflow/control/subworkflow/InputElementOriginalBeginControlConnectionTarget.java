/*
 * A variant of the input-element begin-control target that also keeps the original control element
 * and exposes it through OriginalBeginControlConnectionTarget. Unlike the backcheck variant,
 * callers supply the injected begin-control infos themselves.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;

import java.util.Collection;

public class InputElementOriginalBeginControlConnectionTarget
		extends
			InputElementBeginControlConnectionTarget
		implements OriginalBeginControlConnectionTarget {

	private final WorkflowElement originalControlElement;
	
	public InputElementOriginalBeginControlConnectionTarget(
			CrossSubWorkflowInputElement inputElement,
			ControlWorkflowInputInfo info,
			Collection<InjectedBeginControlInfo> injectedBeginControlInfos,
			WorkflowElement originalControlElement) {
		super(inputElement, info, injectedBeginControlInfos);
		this.originalControlElement = originalControlElement;
	}
	
	@Override
	public WorkflowElement getOriginalControlElement() {
		return originalControlElement;
	}
	
}
