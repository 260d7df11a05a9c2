package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;

import java.util.Objects;

/**
 * Represents the receiver of an input to a control.
 */
abstract class InputReceiver {
	/**
	 * May return null if the receiver is an input gate (element); and may be non-null if it is a control connection target.
	 */
	public abstract ControlWorkflowInputInfo getInputInfo();

	/**
	 * May return null, depending on the information that was provided on the connection.
	 */
	public abstract WorkflowElement getElement();

	public abstract boolean isBackcheck();

	protected abstract int computeHash();

	protected abstract boolean isEquivalent(InputReceiver q);

	/**
	 * Final, so all receivers share the rules in equals. Subclasses supply only computeHash and
	 * isEquivalent.
	 */
	public final int hashCode() {
		return computeHash();
	}

	public final boolean equals(Object q) {
		if (q instanceof InputReceiver) {
			InputReceiver r = (InputReceiver) q;
			// Exact class match comes first, so isEquivalent implementations can cast q to their
			// own type.
			if (!getClass().equals(r.getClass()))
				return false;
			else if (!isEquivalent(r))
				return false;
			else {
				ControlWorkflowInputInfo thisInfo = getInputInfo();
				ControlWorkflowInputInfo thatInfo = r.getInputInfo();
				// When neither side has input info, receivers match without comparing elements.
				// Otherwise the infos must be equivalent and the elements equal, with null equal
				// to null.
				if (thisInfo == null && thatInfo == null)
					return true;
				else if (thisInfo == null || thatInfo == null)
					return false;
				else if (!thisInfo.isEquivalentTo(thatInfo))
					return false;
				else
					return Objects.equals(getElement(), r.getElement());
			}
		} else
			return false;
	}

	public abstract String getDescription();

	public String toString() {
		return getDescription();
	}
}
