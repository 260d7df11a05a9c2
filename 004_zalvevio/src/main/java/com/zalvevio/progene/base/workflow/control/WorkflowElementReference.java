/*
 * Names a WorkflowElement by wrapping it. Equality and hashing delegate to the element, so two
 * references to equal elements act as the same key. elementOf unwraps a NamedReference and rejects
 * any other kind.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class WorkflowElementReference
		implements NamedReference {
	private final WorkflowElement element;

	public WorkflowElementReference(WorkflowElement element) {
		this.element = element;
	}

	public WorkflowElement getElement() {
		return element;
	}

	@Override
	public String getName() {
		return element.getName();
	}

	@Override
	public int hashCode() {
		return this.element.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof WorkflowElementReference) {
			WorkflowElementReference other = (WorkflowElementReference) o;
			return this.element.equals(other.element);
		}
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	public static WorkflowElement elementOf(NamedReference input) {
		// Other NamedReference kinds cannot be unwrapped, so they fail with an
		// IllegalArgumentException naming the input.
		if(!(input instanceof WorkflowElementReference)) {
			throw new IllegalArgumentException(
					"Expected reference to input element, got " + input);
		}
		return ((WorkflowElementReference) input).getElement();
	}
}
