package com.zalvevio.api.clc.base.workflow.control;

/**
 * The base for input infos. Equivalence first requires the same InputOperationType, then defers to
 * the subclass.
 */
public abstract class ControlWorkflowInputInfo {

	private final InputOperationType type;

	public ControlWorkflowInputInfo(InputOperationType type) {
		super();
		this.type = type;
	}

	public InputOperationType getType() {
		return type;
	}

	/**
	 * We can assume that we are only called when "Other" is of the same type.
	 */
	protected abstract boolean isEquivalentToWhenSameType(ControlWorkflowInputInfo other);
	
	/**
	 * This is to prevent merging of channels that are 
	 * originally separate channels.
	 * 
	 * There is an implicit assumption that element types etc. matches now.
	 * So don't take that into account.
	 */
	public boolean isEquivalentTo(ControlWorkflowInputInfo other) {
		// Different types are never equivalent, so subclasses compare only against their own type.
		// A null other throws NullPointerException.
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
