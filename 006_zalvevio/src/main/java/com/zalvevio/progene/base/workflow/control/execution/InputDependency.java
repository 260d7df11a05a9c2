package com.zalvevio.progene.base.workflow.control.execution;

/**
 * A dependency of the downstream sub-workflow on the existence of an input of some priority.
 * 
 * Subclasses must implement {@link #equals(Object)} appropriately.
 * 
 * Immutable.
 */
public abstract class InputDependency {

	/**
	 * A boxed Integer, so compare priorities with equals and not with ==.
	 */
	private final Integer priority;

	public InputDependency(final Integer priority) {
		this.priority = priority;
	}

	public Integer getPriority() {
		return priority;
	}

	/**
	 * The key of the original-to-input channel.
	 * 
	 * @return a key
	 */
	public abstract String getOriginalToInputChannelClassKey();

}
