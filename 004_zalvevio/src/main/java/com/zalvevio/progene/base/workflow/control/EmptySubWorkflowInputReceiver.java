/*
 * Receives an input on behalf of a begin-control in an empty subworkflow, taking input info,
 * control element, owner and identifier from its connection target and adding a location string of
 * its own. Equality builds on the parent's owner-and-identifier rules and then also compares
 * locations. The hash mixes the location in as well, so equal receivers hash alike.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Objects;

/**
 * Receiver for a begin-control in an empty subworkflow. Receivers are distinguished by their location in addition to owner and identifier.
 */
class EmptySubWorkflowInputReceiver extends SubWorkflowInputReceiver {
	private final BeginControlInEmptySubWorkflowConnectionTarget target;
	private final String location;

	public EmptySubWorkflowInputReceiver(BeginControlInEmptySubWorkflowConnectionTarget target, String location) {
		this.target = target;
		this.location = location;
	}

	public ControlWorkflowInputInfo getInputInfo() {
		return target.getInfo();
	}

	public WorkflowElement getElement() {
		return target.getOriginalControlElement();
	}

	protected SubWorkflowKey getOwner() {
		return target.getOwner();
	}

	protected String getIdentifier() {
		return target.getIdentifier();
	}

	public String getLocation() {
		return location;
	}

	@Override
	protected int computeHash() {
		return Objects.hash(super.computeHash(), location);
	}

	@Override
	protected boolean isEquivalent(InputReceiver q) {
		if (super.isEquivalent(q)) {
			EmptySubWorkflowInputReceiver r = (EmptySubWorkflowInputReceiver) q;
			// The cast is valid because InputReceiver.equals has already rejected receivers of a
			// different class before calling this; Objects.equals lets both locations be null.
			return Objects.equals(location, r.location);
		} else
			return false;
	}

	public String getDescription() {
		return getElement().getName() + " at " + location;
	}
}
