package com.zalvevio.api.clc.base.workflow.control;

/**
 * The same scheme as ControlWorkflowInputInfo, but keyed by OutputOperationType.
 */
public abstract class ControlWorkflowOutputInfo {

	private final OutputOperationType type;

	public ControlWorkflowOutputInfo(OutputOperationType type) {
		super();
		this.type = type;
	}

	public OutputOperationType getType() {
		return type;
	}

	/**
	 * We can assume that we are only called when "Other" is of the same type.
	 */
	protected abstract boolean isEquivalentToWhenSameType(ControlWorkflowOutputInfo other);
	
	public boolean isEquivalentTo(ControlWorkflowOutputInfo other) {
		// Mismatched types are never equivalent. A null other throws NullPointerException.
		if (type == other.type) {
			return isEquivalentToWhenSameType(other);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return type.toString();
	}
}
