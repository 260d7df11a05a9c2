package com.zalvevio.progene.base.workflow.control;

/**
 * Represents an input to the control, identified by its index. Note that the entry does not override equals(), so instances are compared by identity.
 */
public abstract class InputIndexEntry {
	/**
	 * Boxed, so it may be null. Wrappers pass it through unchanged as their index.
	 */
	private final Integer index;

	public InputIndexEntry(Integer index) {
		this.index = index;
	}

	public Integer getIndex() {
		return index;
	}

	public abstract String getClassKey();
}
