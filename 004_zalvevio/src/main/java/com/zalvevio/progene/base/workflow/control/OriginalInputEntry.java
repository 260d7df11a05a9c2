/*
 * Base for entries describing an input of the original workflow, holding the input element
 * alongside the index from InputIndexEntry. The element supplies the workflow element and class
 * key, and subclasses decide whether the input reaches a begin-control and where injected
 * begin-control infos come from.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;

import java.util.Collection;

abstract class OriginalInputEntry extends InputIndexEntry {
	private final OriginalWorkflowInputElement element;

	public OriginalInputEntry(OriginalWorkflowInputElement element, Integer index) {
		super(index);
		this.element = element;
	}

	public WorkflowElement getElement() {
		return element.getOriginalElement();
	}

	public String getClassKey() {
		return element.getOriginalToChannelClassKey();
	}

	public abstract boolean isBeginControl();

	public abstract Collection<InjectedBeginControlInfo> getInjectedInfos() throws WorkflowControlException;

	@Override
	public String toString() {
		return element.toString();
	}
}
