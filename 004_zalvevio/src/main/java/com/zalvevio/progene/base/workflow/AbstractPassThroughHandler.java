/*
 * Base for synthetic handlers that stand for what a pass-through element carries, rather than for
 * a real channel. It always reports itself as an input handler, and the setters, name,
 * description, class key and copy members it overrides all throw UnsupportedOperationException.
 * Subclasses supply only the types, the multiplicity and whether the handler modifies data, and
 * may override single getters.
 */
package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;
import java.util.Map;

abstract class AbstractPassThroughHandler implements EditableWorkflowHandler {

	public AbstractPassThroughHandler() {
	}

	@Override
	public WorkflowHandler.ConnectedType getConnectedType() {
		// Fixed for every instance, whether it came from upstream or downstream resolution.
		return WorkflowHandler.ConnectedType.INPUT;
	}

	@Override
	public String getClassKey() {
		// The throwing members make these handlers read-only results, so code that edits or
		// persists handlers must not be given one.
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setMultiplicity(Multiplicity multiplicity) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setTypes(List<String> types) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public void setSubtypes(Map<String, List<String>> subTypes) {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public String getDescription() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public EditableWorkflowHandler createCopy() {
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

}
