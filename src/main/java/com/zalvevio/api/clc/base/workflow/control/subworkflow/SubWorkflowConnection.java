package com.zalvevio.api.clc.base.workflow.control.subworkflow;

/**
 * An edge of the sub-workflow graph: a connection from a source endpoint to a target endpoint.
 *
 * @param <S> the kind of source
 * @param <T> the kind of target
 */
public abstract class SubWorkflowConnection<S extends ConnectionSource, T extends ConnectionTarget> {

	private final S source;
	private final T target;

	protected SubWorkflowConnection(S source, T target) {
		this.source = source;
		this.target = target;
	}

	public S getSource() {
		return source;
	}

	public T getTarget() {
		return target;
	}

	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
