package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names one sub-workflow of a split control workflow. Keys with the same name are equal.
 */
public final class SubWorkflowKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public SubWorkflowKey(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SubWorkflowKey && Objects.equals(name, ((SubWorkflowKey) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
