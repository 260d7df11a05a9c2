/*
 * A connection between owned endpoints in different subworkflows that also carries a priority,
 * returned unchanged by getPriority.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

public class CrossSubWorkflowConnection
		extends
		SubWorkflowConnection<ConnectionSourceWithOwner, ConnectionTargetWithOwner>
		implements ConnectionHavingPriority {
	
	/**
	 * The priority is boxed, so it may be null; it is stored without any check.
	 */
	private final Integer priority;

	public CrossSubWorkflowConnection(
			ConnectionSourceWithOwner source,
			ConnectionTargetWithOwner target,
			Integer priority) {
		super(source, target);
		this.priority = priority;
	}


	@Override
	public Integer getPriority() {
		return priority;
	}
	
	
}
