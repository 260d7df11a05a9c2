/*
 * A cross-subworkflow connection that also records how deeply it is nested.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowConnectionNested
		extends
		CrossSubWorkflowConnection {
	
	private final int nestingLevel;

	public CrossSubWorkflowConnectionNested(
			ConnectionSourceWithOwner source,
			ConnectionTargetWithOwner target,
			Integer priority,
			int nestingLevel) {
		super(source, target, priority);
		// Only positive levels are accepted: 1 passes, while 0 or -1 throws
		// IllegalArgumentException before the field is set.
		if (nestingLevel <= 0) {
			throw new IllegalArgumentException("Illegal nesting level " + nestingLevel);
		}
		this.nestingLevel = nestingLevel;
	}


	public int getNestingLevel() {
		return nestingLevel;
	}
	
}
