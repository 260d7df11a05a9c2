/*
 * Receives an input through a cross-subworkflow input element, keyed by the element's name and a
 * separate identifier string. What else it reports depends on the target's type: begin-control
 * targets supply input info, original begin-control targets also supply the control element, and
 * backcheck targets mark the receiver as a backcheck. Hashing and equivalence use only the element
 * name and identifier, and InputReceiver.equals then adds the input-info and element checks on
 * top.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBackcheckBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;

import java.util.Objects;

class InputElementReceiver extends InputReceiver {
	private final InputElementConnectionTarget target;
	private final String identifier;

	public InputElementReceiver(InputElementConnectionTarget target, String identifier) {
		this.target = target;
		this.identifier = identifier;
	}

	public CrossSubWorkflowInputElement getInputElement() {
		return target.getInputElement();
	}

	public String getElementName() {
		return getInputElement().getName();
	}

	public String getIdentifier() {
		return identifier;
	}

	public ControlWorkflowInputInfo getInputInfo() {
		if (target instanceof InputElementBeginControlConnectionTarget)
			return ((InputElementBeginControlConnectionTarget) target).getInfo();
		else
			return null; // input-gate (element) connection
	}

	@Override
	public WorkflowElement getElement() {
		WorkflowElement element;
		// Only original begin-control targets know their control element; every other target
		// yields null, which InputReceiver.equals compares with Objects.equals.
		if (target instanceof InputElementOriginalBeginControlConnectionTarget)
			element = ((InputElementOriginalBeginControlConnectionTarget) target).getOriginalControlElement();
		else
			element = null;
		return element;
	}

	@Override
	public boolean isBackcheck() {
		return target instanceof InputElementBackcheckBeginControlConnectionTarget;
	}

	protected int computeHash() {
		return Objects.hash(getElementName(), identifier);
	}

	protected boolean isEquivalent(InputReceiver q) {
		// The cast holds because InputReceiver.equals checks for an identical class first; element
		// names are compared with equals, so a null name on this side would throw.
		InputElementReceiver r = (InputElementReceiver) q;
		if (getElementName().equals(r.getElementName())) {
			return Objects.equals(identifier, r.identifier);
		} else
			return false;
	}

	public String getDescription() {
		if (target instanceof InputElementOriginalBeginControlConnectionTarget) {
			WorkflowElement originalControlElement = ((InputElementOriginalBeginControlConnectionTarget) target).getOriginalControlElement();
			return originalControlElement.getName() + " via " + getElementName();
		} else
			return getElementName();
	}
}
