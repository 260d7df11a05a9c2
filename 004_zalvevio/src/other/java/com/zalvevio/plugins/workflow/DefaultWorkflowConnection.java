/*
 * Directed link from a source element to a target element, carrying the handler on each side and
 * an ordering priority. createCopy rebuilds it from copies of its endpoints and handlers. equals
 * and hashCode compare the handlers and endpoints but not the priority. For serialization,
 * writeReplace packs all five fields into a WorkflowConnectionValue, and restoreState unpacks such
 * a value back into the fields, casting each one to its editable type.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowConnectionValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.io.ObjectStreamException;

final class DefaultWorkflowConnection implements EditableWorkflowConnection,
		Replaceable {

	private EditableWorkflowHandler inputHandler;
	private EditableWorkflowHandler outputHandler;
	private EditableWorkflowElement target;
	private EditableWorkflowElement source;
	/**
	 * Starts at Integer.MAX_VALUE until setPriority, createCopy or restoreState sets it, and it
	 * plays no part in equality.
	 */
	private int priority = Integer.MAX_VALUE;

	DefaultWorkflowConnection(final EditableWorkflowElement source,
			final EditableWorkflowElement target,
			final EditableWorkflowHandler inputHandler,
			final EditableWorkflowHandler outputHandler) {
		this.target = target;
		this.source = source;
		this.inputHandler = inputHandler;
		this.outputHandler = outputHandler;
	}

	/**
	 * Leaves all references null and priority at its default; restoreState is the shown way to
	 * fill them.
	 */
	DefaultWorkflowConnection() {}

	/**
	 * The new connection points at the results of each endpoint's and handler's own createCopy.
	 * Priority is carried over by hand because the constructor does not take it.
	 */
	public WorkflowConnection createCopy() {
		final DefaultWorkflowConnection defaultWorkflowConnection = new DefaultWorkflowConnection(
				source.createCopy(), target.createCopy(),
				inputHandler.createCopy(), outputHandler.createCopy());
		defaultWorkflowConnection.priority = priority;
		return defaultWorkflowConnection;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public EditableWorkflowElement getSource() {
		return source;
	}

	@Override
	public EditableWorkflowHandler getInputReference() {
		return inputHandler;
	}

	@Override
	public EditableWorkflowHandler getOutputReference() {
		return outputHandler;
	}

	@Override
	public boolean isWorkflowInput() {
		// True when the source element is a workflow input, as InputWorkflowElement always
		// reports.
		return source.isInput();
	}

	@Override
	public boolean isWorkflowOutput() {
		return target.isOutput();
	}

	@Override
	public EditableWorkflowElement getTarget() {
		return target;
	}

	public WorkflowHandler getInputHandler() {
		return inputHandler;
	}

	@Override
	public String toString() {
		return "DefaultWorkflowConnection [source=" + source + ", target=" + target + "]";
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier hash over input handler, output handler, source and target, in
		// that order, with 0 for any null. It uses the same fields as equals, so equal connections
		// hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getInputReference() == null) ? 0 : getInputReference().hashCode());
		result = prime * result
				+ ((getOutputReference() == null) ? 0 : getOutputReference().hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Requires the exact same runtime class, not just the shared interface.
		if (getClass() != obj.getClass()) return false;
		DefaultWorkflowConnection other = (DefaultWorkflowConnection) obj;
		if (getInputReference() == null) {
			if (other.getInputReference() != null) return false;
		}
		else if (!getInputReference().equals(other.getInputReference()))
			return false;
		if (getOutputReference() == null) {
			if (other.getOutputReference() != null) return false;
		}
		else if (!getOutputReference().equals(other.getOutputReference()))
			return false;
		if (source == null) {
			if (other.source != null) return false;
		}
		else if (!source.equals(other.source)) return false;
		if (target == null) {
			if (other.target != null) return false;
		}
		else if (!target.equals(other.target)) return false;
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final WorkflowConnectionValue workflowConnectionValue = new WorkflowConnectionValue();
		workflowConnectionValue.target = target;
		workflowConnectionValue.source = source;
		workflowConnectionValue.input = getInputReference();
		workflowConnectionValue.output = getOutputReference();
		workflowConnectionValue.priority = priority;
		return workflowConnectionValue;
	}

	@Override
	public void restoreState(Object stateObject) throws ObjectStreamException {

		// Throws ClassCastException if the state is not a WorkflowConnectionValue, or if its
		// endpoints and handlers are not the editable types.
		final WorkflowConnectionValue cwfd = (WorkflowConnectionValue) stateObject;

		target = (EditableWorkflowElement) cwfd.target;
		source = (EditableWorkflowElement) cwfd.source;
		inputHandler = (EditableWorkflowHandler) cwfd.input;
		outputHandler = (EditableWorkflowHandler) cwfd.output;
		priority = cwfd.priority;
	}

}
