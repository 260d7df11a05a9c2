/*
 * Base for receivers owned by a subworkflow; they hash and compare by owner key and identifier and
 * never count as a backcheck.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Objects;

abstract class SubWorkflowInputReceiver extends InputReceiver {
	protected abstract SubWorkflowKey getOwner();

	protected abstract String getIdentifier();

	public boolean isBackcheck() {
		return false;
	}

	protected int computeHash() {
		return Objects.hash(getOwner(), getIdentifier());
	}

	protected boolean isEquivalent(InputReceiver q) {
		SubWorkflowInputReceiver r = (SubWorkflowInputReceiver) q;
		boolean equals = getClass().equals(r.getClass());
		// Owner and identifier are compared with equals, so a null on this side throws.
		equals &= getOwner().equals(r.getOwner());
		equals &= getIdentifier().equals(r.getIdentifier());
		return equals;
	}
}
